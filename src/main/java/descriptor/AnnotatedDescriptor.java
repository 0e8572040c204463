/*
 * A Java element whose annotations can be listed as a raw collection or looked up one at a time by
 * fully qualified name.
 */
package descriptor;

import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotation;
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaElement;
import kotlin.reflect.jvm.internal.impl.name.FqName;

import java.util.Collection;

public interface AnnotatedDescriptor extends JavaElement {

    JavaAnnotation findAnnotation(FqName fqName);

    Collection getAnnotations();
}
