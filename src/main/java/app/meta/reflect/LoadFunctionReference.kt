package app.meta.reflect

import kotlin.reflect.KDeclarationContainer
import app.click.CheckClickListener
import app.formula.FormulaToken
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection

/**
 * Reference to FormulaToken.loadFunction taking two arguments: invoke receives the token first and
 * the CheckClickListener second.
 */
class LoadFunctionReference(arity: Int) : FunctionReference(arity), (Any?, Any?) -> Any? {
    override fun getName(): String {
        return "loadFunction";
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(FormulaToken::class.java);
    }

    /**
     * Name, owner and this signature are what reflection reports for this reference.
     */
    override fun getSignature(): String {
        return "loadFunction(Lorg/jetbrains/kotlin/metadata/ProtoBuf\$Function;)Lorg/jetbrains/kotlin/descriptors/SimpleFunctionDescriptor;";
    }

    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        return (p1 as FormulaToken).loadFunction(p2 as CheckClickListener);
    }

    companion object {

        /**
         * Shared instance, created with arity 2 to match invoke.
         */
        @JvmField
        val INSTANCE: LoadFunctionReference = LoadFunctionReference(2)
    }
}
