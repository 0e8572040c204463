package app.stats

/**
 * Colours and legend texts of the alarm statistics pie: one colour per status, the three status
 * labels in danger, warning, ok order, and the label of the slice that sums the smaller items.
 */
class ChartColors(
    val dangerColor: Int,
    val warningColor: Int,
    val okColor: Int,
    val legendLabels: Array<Any?>,
    val othersLabel: Any?
)
