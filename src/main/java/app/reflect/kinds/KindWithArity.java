/*
 * Value pair of a FunctionKind and an arity, with equality and hashing over both fields so it can
 * serve as a hash key.
 */
package app.reflect.kinds;

public final class KindWithArity {
    public final int arity;

    public final FunctionKind kind;

    public KindWithArity(final FunctionKind kind, final int arity) {

        this.kind = kind;
        this.arity = arity;

    }

    @Override
    public final boolean equals(final Object other) {

        if (this == other) {
            return true;
        }
        if (!(other instanceof KindWithArity)) {
            return false;
        }
        final KindWithArity kindWithArity = (KindWithArity)other;

        final FunctionKind kind = kindWithArity.kind;

        // Enum constants are singletons, so comparing the kinds with == is enough.
        return this.kind == kind && this.arity == kindWithArity.arity;
    }

    @Override
    public final int hashCode() {
        // For example, SuspendFunction with arity 2 hashes to SuspendFunction.hashCode() * 31 + 2,
        // and equal pairs always produce equal hashes.
        return this.kind.hashCode() * 31 + this.arity;
    }

    @Override
    public final String toString() {
        return "KindWithArity(kind=" + this.kind + ", arity=" + this.arity + ")";
    }

}
