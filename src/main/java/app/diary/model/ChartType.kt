package app.diary.model

/** The kind of chart a widget draws. */
enum class ChartType {
    UNKNOWN, LINE, VERTICAL_BAR, HORIZONTAL_BAR, SCATTER
}
