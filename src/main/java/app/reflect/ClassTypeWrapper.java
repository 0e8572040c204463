package app.reflect;

import kotlin.collections.EmptyList;
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaType;

import java.lang.reflect.Type;
import java.util.Collection;

public final class ClassTypeWrapper extends ConfigHolder implements JavaType {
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
        return EmptyList.INSTANCE;
    }
}
