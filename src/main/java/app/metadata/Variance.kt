package app.metadata

/**
 * Variance of a type argument.
 */
enum class Variance {
    INVARIANT,
    IN_VARIANCE,
    OUT_VARIANCE,
    STAR
}
