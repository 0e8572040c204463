package app.diary.model

/**
 * Scale of a widget parameter's axis.
 */
enum class ScaleType {
    LINEAR
}
