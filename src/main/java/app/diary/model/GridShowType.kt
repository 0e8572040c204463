package app.diary.model

/** Which grid lines a chart draws, with the id the server gives it. */
enum class GridShowType(@JvmField val id: Int) {
    BOTH_AXIS(0), NONE(1)
}
