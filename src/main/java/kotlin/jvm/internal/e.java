package kotlin.jvm.internal;

import kotlin.Function;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface e {

    public Function getFunctionDelegate();
}
