package app.diary.model

/**
 * Side of the chart whose axis a widget parameter is drawn against.
 */
enum class Alignment {
    NONE, LEFT, RIGHT
}
