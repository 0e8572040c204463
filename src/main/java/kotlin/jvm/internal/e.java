package kotlin.jvm.internal;

import app.lazy2.Function2;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface e {

    public Function2 getFunctionDelegate();
}
