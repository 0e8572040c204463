/*
 * Immutable holder for a method signature's return type, value parameters, type parameters and
 * errors. Equality and hashing cover all four fields, and toString also prints fixed receiverType
 * and hasStableParameterNames values. None of the fields may be null, because equals and hashCode
 * call methods on each of them.
 */
package app.scope2;

import java.util.ArrayList;
import java.util.List;

public final class MethodSignatureData {
    public final app.types.AbstractType returnType;
    public final List valueParameters;
    public final ArrayList typeParameters;
    public final List errors;

    /**
     * Keeps the lists passed in rather than copies, so later changes the caller makes to them show
     * through equals, hashCode and toString.
     */
    public MethodSignatureData(
            app.types.AbstractType returnType, List valueParameters,
            ArrayList typeParameters, List errors) {
        this.returnType = returnType;
        this.valueParameters = valueParameters;
        this.typeParameters = typeParameters;
        this.errors = errors;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MethodSignatureData)) return false;
        MethodSignatureData o = (MethodSignatureData) other;
        // Two instances are equal only when all four fields are equal; the fields are compared in
        // declaration order.
        return returnType.equals(o.returnType)
                && valueParameters.equals(o.valueParameters)
                && typeParameters.equals(o.typeParameters)
                && errors.equals(o.errors);
    }

    @Override
    public final int hashCode() {
        // the multipliers include the always-null receiver type and the always-false stable-names flag
        int hash = returnType.hashCode() * 961;
        // With field hashes 1, 2, 3 and 4, hash is 961, combinedFirst is (2+961)*31 = 29853,
        // combinedSecond is (3+29853)*961 = 28691616, and the result is 28691620; overflow wraps
        // silently in int arithmetic.
        int combinedFirst = (valueParameters.hashCode() + hash) * 31;
        int combinedSecond = (typeParameters.hashCode() + combinedFirst) * 961;
        return errors.hashCode() + combinedSecond;
    }

    @Override
    public final String toString() {
        return "MethodSignatureData(returnType=" + returnType
                + ", receiverType=null"
                + ", valueParameters=" + valueParameters
                + ", typeParameters=" + typeParameters
                + ", hasStableParameterNames=false"
                + ", errors=" + errors + ")";
    }
}
