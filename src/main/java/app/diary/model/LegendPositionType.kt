package app.diary.model

/** Where a chart shows its legend. */
enum class LegendPositionType {
    TOP, BOTTOM, NONE
}
