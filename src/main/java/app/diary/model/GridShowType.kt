package app.diary.model

/** Which grid lines a chart draws. */
enum class GridShowType {
    BOTH_AXIS, NONE
}
