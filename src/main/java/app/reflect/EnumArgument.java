package app.reflect;

import descriptor.Argument;

import kotlin.reflect.jvm.internal.impl.name.Name;

/**
 * A named argument holding an enum constant as a raw Enum.
 */
public final class EnumArgument extends AnnotationValueArgument implements Argument {
    public final Enum enumValue;

    public EnumArgument(Name _name, Enum _enum) {
        super(_name);
        enumValue = _enum;
    }
}
