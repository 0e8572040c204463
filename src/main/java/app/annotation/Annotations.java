package app.annotation;

import app.markers.MappedMarker;
import app.names.FqName;

/**
 * Raw Iterable, so iteration yields Object and callers must cast.
 */
public interface Annotations extends Iterable, MappedMarker {
    boolean isEmpty();
    AnnotationDescriptor findAnnotation(FqName qName);
    boolean hasAnnotation(FqName qName);
}
