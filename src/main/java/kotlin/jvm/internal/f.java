package kotlin.jvm.internal;

import kotlin.Function;

/**
 * Adds the arity to Function; A_2.h renders these by their interface name.
 */
public interface f extends Function {
    /**
     * @return The lambda expression parameter count.
     */
    int getArity();
}
