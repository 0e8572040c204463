package app.signature

/**
 * Collects the parameter and return types of one function while it is registered by name.
 */
class FunctionBuilder(val owner: Any, val name: String) {
    val parameters: ArrayList<Pair<String, TypeInfo?>> = ArrayList()
    var returnType: Pair<String, TypeInfo?> = Pair("V", null)

}
