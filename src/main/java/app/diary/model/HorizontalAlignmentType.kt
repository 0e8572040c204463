package app.diary.model

/** Horizontal alignment of a widget's text. */
enum class HorizontalAlignmentType {
    NONE, LEFT, RIGHT
}
