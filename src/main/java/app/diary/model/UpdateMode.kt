package app.diary.model

/**
 * How a widget parameter's values are drawn as they arrive.
 */
enum class UpdateMode {
    CONTINUOUS
}
