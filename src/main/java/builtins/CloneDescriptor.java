/*
 * The scope's only declared function is built each time from the owning class. It is a plain
 * declaration with no annotations or source element. The class serves as its dispatch receiver,
 * and the class's built-ins supply Any as its return type. The result is wrapped in a one-element
 * list.
 */
package builtins;

import kotlin.collections.EmptyList;
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibilities;
import kotlin.reflect.jvm.internal.impl.descriptors.Modality;
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement;
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations;
import kotlin.reflect.jvm.internal.impl.descriptors.impl.SimpleFunctionDescriptorImpl;
import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlin.reflect.jvm.internal.impl.resolve.descriptorUtil.DescriptorUtilsKt;
import kotlin.reflect.jvm.internal.impl.resolve.scopes.GivenFunctionsMemberScope;
import kotlin.reflect.jvm.internal.impl.storage.StorageManager;
import app.motion.MotionUtils;

import java.util.List;

// Member scope that declares the clone() function of a class.
public final class CloneDescriptor extends GivenFunctionsMemberScope {

    /**
     * Built once and reused for each descriptor this scope creates.
     */
    public static final Name CLONE_NAME = Name.identifier("clone");

    /**
     * The storage manager and owning class go straight to GivenFunctionsMemberScope.
     */
    public CloneDescriptor(StorageManager NullableAnyType, ClassDescriptor containingClass) {
        super(NullableAnyType, containingClass);
    }

    /**
     * Declares exactly one protected open clone() with no type or value parameters, returning Any.
     */
    @Override
    public final List computeDeclaredFunctions() {
        ClassDescriptor containingClass = getContainingClass();
        // The DECLARATION kind with NO_SOURCE makes the function count as declared by the class
        // while pointing at no source element.
        SimpleFunctionDescriptorImpl simpleFunction = SimpleFunctionDescriptorImpl.create(containingClass, Annotations.Companion.getEMPTY(), CLONE_NAME, CallableMemberDescriptor.Kind.DECLARATION, SourceElement.NO_SOURCE);
        // The class's this-receiver becomes the dispatch receiver, there is no extension receiver,
        // and the return type is looked up from the class's own built-ins.
        simpleFunction.initialize(null, containingClass.getThisAsReceiverParameter(), EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE, DescriptorUtilsKt.getBuiltIns(containingClass).getAnyType(), Modality.OPEN, DescriptorVisibilities.PROTECTED);
        return MotionUtils.singletonListOf(simpleFunction);
    }
}
