package app.reflect;

import descriptor.Argument;

import kotlin.reflect.jvm.internal.impl.name.Name;

/**
 * A named argument holding its value as Object, so primitives arrive boxed.
 */
public final class PrimitiveArgument extends AnnotationValueArgument implements Argument {
    public final Object value;

    public PrimitiveArgument(Name _name, Object _value) {
        super(_name);
        value = _value;
    }
}
