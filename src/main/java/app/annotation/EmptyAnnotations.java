package app.annotation;

import java.util.Collections;
import java.util.Iterator;

import kotlin.reflect.jvm.internal.impl.name.FqName;

/**
 * Annotations of an element that has none.
 */
public final class EmptyAnnotations implements Annotations {

    @Override
    public final boolean isEmpty() {
        return true;
    }

    @Override
    public final AnnotationDescriptor findAnnotation(FqName qName) {
        return null;
    }

    @Override
    public final boolean hasAnnotation(FqName qName) {
        return false;
    }

    @Override
    public final Iterator iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public final String toString() {
        return "EMPTY";
    }
}
