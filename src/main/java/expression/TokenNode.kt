package expression

/**
 * A plain token of a filter expression: a value or a reference, not yet read as an operand.
 */
class TokenNode(val text: String) : Expression
