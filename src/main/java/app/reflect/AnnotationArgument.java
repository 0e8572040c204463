package app.reflect;

import descriptor.Argument;

import java.lang.annotation.Annotation;

import kotlin.reflect.jvm.internal.impl.name.Name;

/**
 * A named argument whose value is itself an Annotation instance.
 */
public final class AnnotationArgument extends AnnotationValueArgument implements Argument {
    public final Annotation annotation;

    public AnnotationArgument(Name _name, Annotation _anno) {
        super(_name);
        annotation = _anno;
    }
}
