/*
 * Declares the lookups a scope needs over descriptor data: package fragments for an FqName, a
 * ClassDescriptor for a ClassId, and a package check that also takes a Name.
 */
package app.scope;

import java.util.Collection;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.name.ClassId;
import kotlin.reflect.jvm.internal.impl.name.FqName;
import kotlin.reflect.jvm.internal.impl.name.Name;

public interface ClassResolver {
    Collection getPackageFragments(FqName fqName);

    ClassDescriptor resolveClass(ClassId id);

    boolean hasPackage(FqName fqName, Name filter);
}
