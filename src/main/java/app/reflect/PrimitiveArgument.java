/*
 * Named annotation argument holding its value as a plain Object; the name comes from
 * AnnotationValueArgument.
 */
package app.reflect;

import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotationArgument;

import kotlin.reflect.jvm.internal.impl.name.Name;

public final class PrimitiveArgument extends AnnotationValueArgument implements JavaAnnotationArgument {
    public final Object value;

    public PrimitiveArgument(Name _name, Object _value) {
        super(_name);
        value = _value;
    }
}
