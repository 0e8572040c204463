package app.chart

/**
 * Where the area under a chart line is filled down to: the value line at position.
 */
class ChartFillFormatter(val position: Int) {
    fun getFillLinePosition(): Float = position.toFloat()
}
