/*
 * Maps classes and reference objects onto the reflection model interfaces. Two methods build new
 * wrappers from a Class. Five return their argument unchanged, typed as an interface. The last two
 * render a lambda as the name of its first generic interface.
 */
package kotlin.jvm.internal;

import app.reflect.model.AccessorProperty;
import app.reflect.model.DelegatedGetter;
import app.reflect.model.FunctionDescriptor;
import app.reflect.model.FunctionMember;
import app.reflect.model.GetterWithInvoke;
import app.reflect.model.KDeclarationContainer;
import app.reflect.model.MutablePropertyMember;

public class A_2 {
    public FunctionMember b(final Class jClass) {
        return new d_2(jClass);
    }

    public KDeclarationContainer c(final Class jClass, final String moduleName) {
        return new q_2(jClass, moduleName);
    }

    public FunctionDescriptor a(final g reflectedFunction) {
        // Identity conversion: the argument itself is returned, typed as FunctionDescriptor, with
        // no wrapper.
        return reflectedFunction;
    }

    public DelegatedGetter g(final s_2 mutableLocalVariable) {
        return mutableLocalVariable;
    }

    public GetterWithInvoke f(final r_2 propGetter) {
        return propGetter;
    }

    public MutablePropertyMember e(final n_2 mutablePropertyReferenceBase) {
        return mutablePropertyReferenceBase;
    }

    public AccessorProperty d(final m_2 mutablePropertyReference0Base) {
        return mutablePropertyReference0Base;
    }

    public String h(final f lambda) {
        // Index 0 requires the lambda's class to implement at least one interface; with none, this
        // throws ArrayIndexOutOfBoundsException.
        String lambdaClassName = lambda.getClass().getGenericInterfaces()[0].toString();

        // Trim known package prefixes to make the rendering shorter,
        // but keep the full name for unknown classes
        if (lambdaClassName.startsWith("kotlin.jvm.functions.")) {
            // Example: kotlin.jvm.functions.Function1<java.lang.String, java.lang.Integer> becomes
            // Function1<java.lang.String, java.lang.Integer>; type arguments keep their full
            // names.
            lambdaClassName = lambdaClassName.substring("kotlin.jvm.functions.".length());
        }

        return lambdaClassName;
    }

    public String i(final l_2 lambda) {
        // Produces exactly the same rendering as h.
        return h(lambda);
    }
}
