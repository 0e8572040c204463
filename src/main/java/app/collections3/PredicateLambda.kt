package app.collections3

import builtins.Visibility
import kotlin.reflect.jvm.internal.impl.builtins.jvm.JvmBuiltInsSignatures
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor
import java.io.Serializable
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import kotlin.reflect.jvm.internal.impl.utils.DFS
import kotlin.reflect.jvm.internal.impl.load.kotlin.SignatureBuildingComponents
import kotlin.reflect.jvm.internal.impl.load.kotlin.MethodSignatureBuildingUtilsKt

/**
 * Single predicate class whose behaviour is chosen by kind. Kind 0 tracks whether any item has
 * matched, kind 1 resolves a visibility for a name, and any other kind keeps the first matching
 * CallableMemberDescriptor.
 */
class PredicateLambda : DFS.AbstractNodeHandler<Any?, Any?> {
    val kind: Int

    // Case 0: target = Function1<Any?, Boolean>, payload = boolean[1]
    // Case 1: target = String, payload = Ref.ObjectRef<Visibility?>
    // Case 2: target = Ref.ObjectRef<CallableMemberDescriptor?>, payload = Function1<CallableMemberDescriptor, Boolean>
    val target: Any?
    val payload: Serializable?

    constructor(target: Any?, payload: Serializable?, kind: Int) {
        this.kind = kind
        this.target = target
        this.payload = payload
    }

    /**
     * Always builds kind 2. The function must also be a Lambda, or this cast throws
     * ClassCastException.
     */
    constructor(target: Ref.ObjectRef<*>, function: Function1<*, *>) {
        kind = 2
        this.target = target
        payload = function as Lambda<*>
    }

    override fun afterChildren(o: Any?) {
        // Only kind 2 collects items. Other kinds ignore afterChildren.
        if (kind != 2) return
        val current = o as CallableMemberDescriptor
        @Suppress("UNCHECKED_CAST")
        val ref = target as Ref.ObjectRef<CallableMemberDescriptor?>
        @Suppress("UNCHECKED_CAST")
        val fn = payload as Function1<CallableMemberDescriptor, Boolean>
        // Keeps only the first match. Once element is set, later matches never overwrite it.
        if (ref.element == null && fn.invoke(current)) {
            ref.element = current
        }
    }

    override fun beforeChildren(o: Any?): Boolean {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val fn = target as Function1<Any?, Boolean>
                val result = fn.invoke(o)
                @Suppress("UNCHECKED_CAST")
                val flags = payload as BooleanArray
                // The flag stays set once any item matches. For items a, b, c where only b
                // matches, beforeChildren returns true, false, false.
                if (result) flags[0] = true
                return !flags[0]
            }
            1 -> {
                val classDescriptor = o as ClassDescriptor
                @Suppress("UNCHECKED_CAST")
                val str = target as String
                val qualifiedName = MethodSignatureBuildingUtilsKt.signature(SignatureBuildingComponents.INSTANCE, classDescriptor, str)
                // Hidden is checked before visible, and visible before dropped. A name in several
                // lists takes the first verdict.
                if (JvmBuiltInsSignatures.INSTANCE.getHIDDEN_METHOD_SIGNATURES().contains(qualifiedName)) {
                    @Suppress("UNCHECKED_CAST")
                    val ref = payload as Ref.ObjectRef<Visibility?>
                    ref.element = Visibility.HIDDEN
                } else if (JvmBuiltInsSignatures.INSTANCE.getVISIBLE_METHOD_SIGNATURES().contains(qualifiedName)) {
                    @Suppress("UNCHECKED_CAST")
                    val ref = payload as Ref.ObjectRef<Visibility?>
                    ref.element = Visibility.VISIBLE
                } else if (JvmBuiltInsSignatures.INSTANCE.getDROP_LIST_METHOD_SIGNATURES().contains(qualifiedName)) {
                    @Suppress("UNCHECKED_CAST")
                    val ref = payload as Ref.ObjectRef<Visibility?>
                    ref.element = Visibility.DROP
                }
                @Suppress("UNCHECKED_CAST")
                val ref = payload as Ref.ObjectRef<Visibility?>
                // True until a verdict is stored. Nothing clears element, so later calls return
                // false even for unlisted names.
                return ref.element == null
            }
            else -> {
                // Throws ClassCastException for input that is not a CallableMemberDescriptor.
                o as CallableMemberDescriptor // cast for side effect
                @Suppress("UNCHECKED_CAST")
                val ref = target as Ref.ObjectRef<CallableMemberDescriptor?>
                return ref.element == null
            }
        }
    }

    override fun result(): Any? {
        when (kind) {
            0 -> {
                return (payload as BooleanArray)[0]
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val ref = payload as Ref.ObjectRef<Visibility?>
                // With no verdict stored, the result is NOT_CONSIDERED rather than null.
                return ref.element ?: Visibility.NOT_CONSIDERED
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val ref = target as Ref.ObjectRef<CallableMemberDescriptor?>
                return ref.element
            }
        }
    }
}
