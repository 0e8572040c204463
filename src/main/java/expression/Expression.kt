package expression

/**
 * A node of a parsed filter expression.
 */
interface Expression
