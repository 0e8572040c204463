package app.diary.model

/** The kind of chart a widget draws, with the id the server gives it. */
enum class ChartType(@JvmField val id: Int) {
    UNKNOWN(0), LINE(1), VERTICAL_BAR(2), HORIZONTAL_BAR(3), SCATTER(4)
}
