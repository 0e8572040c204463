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
    DIFFERENT;

    /** The operator as formula code writes it: "x>=5" compares x with 5 by GREATER_EQUAL. */
    fun symbol(): String = when (this) {
        GREATER -> ">"
        GREATER_EQUAL -> ">="
        EQUAL -> "="
        LOWER_EQUAL -> "<="
        LOWER -> "<"
        DIFFERENT -> "!="
    }
}
