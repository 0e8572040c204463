/*
 * Common base for named annotation arguments: stores the Name given at construction and returns it
 * from getName, which subclasses cannot override.
 */
package app.reflect;

import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotationArgument;

import kotlin.reflect.jvm.internal.impl.name.Name;

public abstract class AnnotationValueArgument implements JavaAnnotationArgument {
    public final Name name;

    public AnnotationValueArgument(Name _name) {
        name = _name;
    }

    @Override
    public final Name getName() {
        return name;
    }
}
