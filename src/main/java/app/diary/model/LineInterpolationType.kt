package app.diary.model

/** How a chart series joins its points. */
enum class LineInterpolationType {
    NONE, LINEAR, STEP, CURVED
}
