package kotlin.jvm.internal;

import app.lazy2.Function2;

/**
 * Adds the arity to Function2; A_2.h renders these by their interface name.
 */
public interface f extends Function2 {
    /**
     * @return The lambda expression parameter count.
     */
    int getArity();
}
