package app.diary.model

/**
 * Where a grid widget takes its rows from.
 */
enum class SourceType {
    PARAMETER, QUERY
}
