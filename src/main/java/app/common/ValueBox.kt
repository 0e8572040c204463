package app.common

/**
 * A holder whose value is set after the callbacks that read it are built.
 */
class ValueBox(@JvmField var value: Any? = null)
