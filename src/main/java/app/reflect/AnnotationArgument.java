/*
 * Named annotation argument whose value is a nested Annotation; AnnotationValueArgument holds and
 * returns the name, for Kotlin reflection's JavaAnnotationArgument model.
 */
package app.reflect;

import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotationArgument;

import java.lang.annotation.Annotation;

import kotlin.reflect.jvm.internal.impl.name.Name;

public final class AnnotationArgument extends AnnotationValueArgument implements JavaAnnotationArgument {
    public final Annotation annotation;

    public AnnotationArgument(Name _name, Annotation _anno) {
        super(_name);
        annotation = _anno;
    }
}
