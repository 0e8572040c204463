package expression

/**
 * Two sub-expressions joined by || (kind 1) or && (kind 0).
 */
class LogicalNode(val left: Expression, val right: Expression, val kind: Int) : Expression
