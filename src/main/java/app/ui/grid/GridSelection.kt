package app.ui.grid

import app.diary.model.TimedValue
import app.velrarel.LabelItem

/**
 * A value picked in a grid widget: the row's label, the value with its time, and its column.
 */
class GridSelection {
    lateinit var label: LabelItem
    lateinit var timedValue: TimedValue
    var timestamp: Long = 0
    var index: Int = 0
}
