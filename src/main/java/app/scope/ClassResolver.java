package app.scope;

import java.util.Collection;

import descriptors.ClassDescriptor;
import name.ClassId;
import name.FqName;
import name.Name;

public interface ClassResolver {
    /**
     * Resolves classes by id and packages by fully qualified name.
     */
    Collection getPackageFragments(FqName fqName);

    ClassDescriptor resolveClass(ClassId id);

    boolean hasPackage(FqName fqName, Name filter);
}
