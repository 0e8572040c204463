package expression

/**
 * Compares two operands of a filter expression.
 */
class ComparisonNode(val left: Operand, val operator: ComparisonOperator, val right: Operand) : Expression
