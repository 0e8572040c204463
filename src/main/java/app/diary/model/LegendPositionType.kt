package app.diary.model

/** Where a chart shows its legend, with the id the server gives it. */
enum class LegendPositionType(@JvmField val id: Int) {
    TOP(0), BOTTOM(1), NONE(2)
}
