package app.cdss.model

/**
 * The kind of one token of a formula's code, as the formula check walks through it.
 */
enum class FormulaToken {
    UNKNOWN,
    PARAMETER,
    AND,
    OR,
    OPEN_BRACKET,
    CLOSE_BRACKET
}
