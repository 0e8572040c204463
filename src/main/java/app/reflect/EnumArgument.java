/*
 * Named annotation argument whose value is an enum constant; the name comes from
 * AnnotationValueArgument.
 */
package app.reflect;

import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotationArgument;

import kotlin.reflect.jvm.internal.impl.name.Name;

public final class EnumArgument extends AnnotationValueArgument implements JavaAnnotationArgument {
    public final Enum enumValue;

    public EnumArgument(Name _name, Enum _enum) {
        super(_name);
        enumValue = _enum;
    }
}
