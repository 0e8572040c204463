package app.reflect;

import descriptor.TypeReference;

import java.lang.reflect.Type;
import java.util.Collection;

public final class ClassTypeWrapper extends ConfigHolder implements TypeReference {
    public final Class rawClass;

    public ClassTypeWrapper(Class c) { rawClass = c; }

    @Override
    // Return the Java reflection type object for this type
    public final Type getJavaType() {
        // Class implements Type, so the wrapped class is returned as is.
        return rawClass;
    }

    @Override
    // Return the set of annotations declared at the level of this declaration
    public final Collection getAnnotations() {
        // The same static collection is returned for every wrapped class; rawClass is not
        // consulted.
        return l6.s_2.f;
    }
}
