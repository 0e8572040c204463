package functions;

import kotlin.Function;

/**
 * Function interface with 1 parameter.
 * @param <A> First parameter generic type
 * @param <R> Return type
 */
public interface Function1<A,R> extends Function
{
    /**
     * Invokes the function.
     * @param a First parameter
     * @return The function result as an instance of the type R
     */
    R invoke(A a);
}
