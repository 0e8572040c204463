/*
 * Describes one annotation by its type, qualified name, source element and a raw map of value
 * arguments.
 */
package app.annotation;

import kotlin.reflect.jvm.internal.impl.name.FqName;
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement;
import app.types.AbstractType;

import java.util.Map;

public interface AnnotationDescriptor {
    AbstractType getType();
    FqName getFqName();
    Map getAllValueArguments();
    SourceElement getSource();
}
