package app.stats

/**
 * One slice of the alarm statistics pie: its label and how many days it counts.
 */
class ChartSlice {
    var label: String? = null
    var count: Int = 0
}
