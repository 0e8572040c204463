package descriptor;

import T6.d_2;
import descriptor.c;
import l7.FqName;

import java.util.Collection;

/**
 * A descriptor that carries annotations and can look one up by fully qualified name.
 */
public interface AnnotatedDescriptor extends c {

    d_2 findAnnotation(FqName fqName);

    Collection getAnnotations();
}
