package kotlin.jvm.internal;

public final class q_2 implements c {

    public final Class f;

    /**
     * name is ignored, so two instances for the same class are equal whatever name they were
     * given.
     */
    public q_2(Class jClass, String name) {
        Intrinsics.checkNotNullParameter(jClass, "jClass");
        this.f = jClass;
    }

    @Override
    public Class d() {
        return this.f;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof q_2)
                && Intrinsics.areEqual(f, ((q_2) o).f);
    }

    @Override
    public int hashCode() {
        // Uses only the class, which keeps it consistent with equals.
        return f.hashCode();
    }

    @Override
    public String toString() {
        return f.toString() + " (Kotlin reflection is not available)";
    }
}
