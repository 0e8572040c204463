package expression

/**
 * One side of a comparison: a literal value (kind 0) or a reference such as "{2.x}" (kind 1).
 */
class Operand(val value: String, val kind: Int)
