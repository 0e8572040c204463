package app.diary.model

/** How a chart series draws its line. */
enum class LineStyleType {
    NONE, CONTINUOUS, DASHED, DOTTED, DASH_AND_DOT, AREA
}
