package constants

/**
 * A class literal given as an annotation argument.
 */
class KClassValue(val value: Value)
