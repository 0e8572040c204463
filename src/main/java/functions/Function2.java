package functions;

import kotlin.Function;

/**
 * Function interface with 2 parameters.
 * @param <A> First parameter generic type
 * @param <B> Second parameter generic type
 * @param <R> Return type
 */
public interface Function2<A,B,R> extends Function
{
    /**
     * Invokes the function.
     * @param a First parameter
     * @param b Second parameter
     * @return The function result as an instance of the type R
     */
    R invoke(A a,B b);
}
