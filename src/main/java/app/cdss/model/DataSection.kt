package app.cdss.model

/**
 * Which part of a rule a device parameter is picked for: a formula or a range.
 */
enum class DataSection {
    FORMULA,
    RANGE
}
