package app.stats

/**
 * Colours and legend texts of the alarm statistics pie: one colour per status, the three status
 * labels in danger, warning, ok order, the label and colour of the slice that sums the smaller
 * items, and the colours of the other slices in turn.
 */
class ChartColors(
    val dangerColor: Int,
    val warningColor: Int,
    val okColor: Int,
    val legendLabels: Array<Any?>,
    val othersLabel: Any?,
    val othersColor: Int,
    val palette: ArrayList<Int>
)
