package expression

/**
 * The comparison of a filter expression: <, <=, >, >=, != or ==.
 */
enum class ComparisonOperator {
    LT,
    LE,
    GT,
    GE,
    NE,
    EQ
}
