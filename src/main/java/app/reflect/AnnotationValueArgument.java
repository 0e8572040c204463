package app.reflect;

import descriptor.Argument;

import kotlin.reflect.jvm.internal.impl.name.Name;

/**
 * Base for named annotation arguments; each subclass adds one typed value.
 */
public abstract class AnnotationValueArgument implements Argument {
    public final Name name;

    public AnnotationValueArgument(Name _name) {
        name = _name;
    }
}
