package v7;

import java.util.List;

/**
 * The member scope of one class over the functions that its subclass computes in
 * computeDeclaredFunctions; storageManager is the storage the scope keeps them in and
 * containingClass the class.
 */
public abstract class GivenFunctionsMemberScope {
    public final Object storageManager;
    public final Object containingClass;

    protected GivenFunctionsMemberScope(Object storageManager, Object classDescriptor) {
        this.storageManager = storageManager;
        this.containingClass = classDescriptor;
    }

    public abstract List computeDeclaredFunctions();
}
