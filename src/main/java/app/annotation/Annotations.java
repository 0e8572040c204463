/*
 * An iterable annotation collection that answers emptiness checks and looks annotations up by
 * fully qualified name.
 */
package app.annotation;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.reflect.jvm.internal.impl.name.FqName;

public interface Annotations extends Iterable, KMappedMarker {
    boolean isEmpty();
    AnnotationDescriptor findAnnotation(FqName qName);
    boolean hasAnnotation(FqName qName);
}
