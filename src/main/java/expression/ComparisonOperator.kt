package expression

/**
 * The comparison of a filter expression: ==, !=, >, <, >= or <=.
 */
enum class ComparisonOperator {
    EQUALS,
    NOT_EQUALS,
    GREATER,
    LESS,
    GREATER_OR_EQUALS,
    LESS_OR_EQUALS
}
