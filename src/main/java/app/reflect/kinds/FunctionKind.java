package app.reflect.kinds;

import K6.o_2;

import app.util.MultiHandler;

public enum FunctionKind {

    Function(o_2.k, "Function"),
    SuspendFunction(o_2.e, "SuspendFunction"),
    KFunction(o_2.h, "KFunction"),
    /**
     * KFunction and KSuspendFunction share one descriptor type and differ only by name.
     */
    KSuspendFunction(o_2.h, "KSuspendFunction");

    public static final MultiHandler cache;
    public final l7.c descriptorType;
    public final String simpleName;

    static {
        cache = new MultiHandler(14);
    }

    private FunctionKind(l7.c descriptorType, String simpleName) {
        this.descriptorType = descriptorType;
        this.simpleName = simpleName;
    }

    // Name of the function type with the given number of parameters, e.g. Function2.
    public final l7.f toTypeName(int arity) {
        // Plain concatenation, so KSuspendFunction with arity 1 gives KSuspendFunction1.
        return l7.f.e(simpleName + arity);
    }
}
