package app.signature

/**
 * The registered types of one function: its return type and one entry per parameter.
 */
class FunctionInfo(val returnInfo: TypeInfo?, val parameterInfos: List<TypeInfo?>)
