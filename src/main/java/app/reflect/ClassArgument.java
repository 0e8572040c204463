/*
 * Named annotation argument whose value is a Class object; the name comes from
 * AnnotationValueArgument.
 */
package app.reflect;

import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotationArgument;

import kotlin.reflect.jvm.internal.impl.name.Name;

public final class ClassArgument extends AnnotationValueArgument implements JavaAnnotationArgument {
    public final Class classValue;

    public ClassArgument(Name _name, Class _clazz) {
        super(_name);
        classValue = _clazz;
    }
}
