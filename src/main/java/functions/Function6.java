package functions;

import kotlin.Function;

/**
 * Function interface with 6 parameters.
 * @param <A> First parameter generic type
 * @param <B> Second parameter generic type
 * @param <C> Third parameter generic type
 * @param <D> Fourth parameter generic type
 * @param <E> Fifth parameter generic type
 * @param <F> Sixth parameter generic type
 * @param <R> Return type
 */
public interface Function6<A,B,C,D,E,F,R> extends Function
{
    /**
     * Invokes the function.
     * @param a First parameter
     * @param b Second parameter
     * @param c Third parameter
     * @param d Fourth parameter
     * @param e Fifth parameter
     * @param f Sixth parameter
     * @return The function result as an instance of the type R
     */
    R invoke(A a,B b,C c,D d,E e,F f);
}
