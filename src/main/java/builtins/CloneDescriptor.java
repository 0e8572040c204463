package builtins;

import collections.EmptyList;
import descriptors.ClassModel;
import descriptors.FunctionModel;
import elements.Presenter;
import elements.VersionComparer;
import names.Name;
import resolve.ClassUtils;
import scopes.FunctionsScope;
import storage.StorageManager;
import app.motion.MotionUtils;

import java.util.List;

// Member scope that declares the clone() function of a class.
public final class CloneDescriptor extends FunctionsScope {

    public static final Name CLONE_NAME = Name.identifier("clone");

    /**
     * The storage manager and owning class go straight to FunctionsScope.
     */
    public CloneDescriptor(StorageManager NullableAnyType, ClassModel containingClass) {
        super(NullableAnyType, containingClass);
    }

    /**
     * Declares exactly one clone() with no type or value parameters, whose return type is the
     * containing class's own default type.
     */
    @Override
    public final List computeFunctions() {
        ClassModel containingClass = ownerClass;
        FunctionModel simpleFunction = FunctionModel.create(containingClass, CLONE_NAME, 1, Presenter.EMPTY);
        simpleFunction.initialize(null, containingClass.getThisReceiver(), EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE, ClassUtils.typesOf(containingClass).defaultType(), 3, VersionComparer.DEFAULT);
        return MotionUtils.singletonListOf(simpleFunction);
    }
}
