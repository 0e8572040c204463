package app.cdss.model

/**
 * The operator that compares a parameter with its value in a formula condition, in the order of
 * the server's formula operator codes.
 */
enum class ComparisonOperator {
    GREATER,
    GREATER_EQUAL,
    EQUAL,
    LOWER_EQUAL,
    LOWER,
    DIFFERENT
}
