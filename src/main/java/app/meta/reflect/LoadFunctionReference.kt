/*
 * Wraps a call to MemberDeserializer.loadFunction as a two-argument function object. It also
 * reports the name, owner class and JVM signature that reflection reads from a function reference.
 */
package app.meta.reflect

import kotlin.reflect.KDeclarationContainer
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.MemberDeserializer
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection

/**
 * Reference to MemberDeserializer.loadFunction taking two arguments: invoke receives the token first and
 * the ProtoBuf.Function second.
 */
class LoadFunctionReference(arity: Int) : FunctionReference(arity), (Any?, Any?) -> Any? {
    override val name: String
        get() = "loadFunction"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MemberDeserializer::class.java);
    }

    override fun getSignature(): String {
        // The signature string must match the target's JVM descriptor, which takes one
        // ProtoBuf.Function and returns a SimpleFunctionDescriptor.
        return "loadFunction(Lorg/jetbrains/kotlin/metadata/ProtoBuf\$Function;)Lorg/jetbrains/kotlin/descriptors/SimpleFunctionDescriptor;";
    }

    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        // Argument order matters: the first value must be the deserializer and the second the
        // proto, or a cast throws ClassCastException.
        return (p1 as MemberDeserializer).loadFunction(p2 as ProtoBuf.Function);
    }

    companion object {

        @JvmField
        val INSTANCE: LoadFunctionReference = LoadFunctionReference(2)
    }
}
