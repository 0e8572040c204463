/*
 * Supplies a class descriptor's constructors, functions and properties, and its functions matching
 * a Name, each returned as a raw Collection.
 */
package app.scope;

import java.util.Collection;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.name.Name;

public interface MemberProvider {
    Collection getConstructors(ClassDescriptor clazz);

    Collection getFunctions(ClassDescriptor clazz);


    Collection getProperties(ClassDescriptor clazz);

    Collection getFunctionsByName(Name name, ClassDescriptor classDescriptor);
}
