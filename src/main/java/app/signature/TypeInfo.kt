package app.signature

/**
 * What is known of one type in a registered function: whether it may be null.
 */
class TypeInfo(val nullable: Boolean)
