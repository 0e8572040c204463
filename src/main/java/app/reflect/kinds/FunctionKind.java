/*
 * Lists the four Kotlin function type families, each paired with the package FqName it belongs to
 * and the base name that an arity is appended to. Declaration order fixes the ordinals, and
 * FunctionTypeSupertypes switches on those ordinals, with Function at 0 and SuspendFunction at 1.
 */
package app.reflect.kinds;

import kotlin.reflect.jvm.internal.impl.builtins.StandardNames;
import kotlin.reflect.jvm.internal.impl.name.FqName;
import kotlin.reflect.jvm.internal.impl.name.Name;

import app.util.MultiHandler;

public enum FunctionKind {

    Function(StandardNames.BUILT_INS_PACKAGE_FQ_NAME, "Function"),
    SuspendFunction(StandardNames.COROUTINES_PACKAGE_FQ_NAME, "SuspendFunction"),
    KFunction(StandardNames.KOTLIN_REFLECT_FQ_NAME, "KFunction"),
    KSuspendFunction(StandardNames.KOTLIN_REFLECT_FQ_NAME, "KSuspendFunction");

    public static final MultiHandler cache;
    public final FqName descriptorType;
    public final String simpleName;

    static {
        cache = new MultiHandler(14);
    }

    private FunctionKind(FqName descriptorType, String simpleName) {
        this.descriptorType = descriptorType;
        this.simpleName = simpleName;
    }

    // Name of the function type with the given number of parameters, e.g. Function2.
    public final Name toTypeName(int arity) {
        // For example, KSuspendFunction.toTypeName(0) gives KSuspendFunction0; the arity is
        // appended as decimal text.
        return Name.identifier(simpleName + arity);
    }
}
