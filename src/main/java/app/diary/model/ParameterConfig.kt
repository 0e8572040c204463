package app.diary.model

import app.util.ToastUtils

class ParameterConfig(
    val index: Int,
    val parameterId: Int,
    val typeId: Int,
    val queryId: Int,
    var parameterName: String,
    var unitName: String,
    var aggregator1Text: String,
    var aggregator2Text: String,
    var aggregator3Text: String,
    var range: String
) {
    /**
     * Computed once at construction. Changing range later does not update key.
     */
    var key = String.format(
        "%d-%d-%d-%s-%d",
        parameterId, typeId, queryId,
        ToastUtils.normalizeRange(range), index
    )
    val dataPoints = ArrayList<TimedValue>()
    val dataByTimestamp = HashMap<Long, ArrayList<TimedValue>>() // multiple timedValues per ts
    val countByTimestamp = HashMap<Long, Int>() // count of data points per timestamp
    val indexByTimestamp = HashMap<Long, Int>()

    /**
     * Returns true when stored. The first value at a timestamp is always kept; further values at
     * that timestamp are kept only when append is true. dataPoints keeps every stored value in
     * insertion order.
     */
    fun addDataPoint(timedValue: TimedValue, append: Boolean): Boolean {
        // append if not already stored at this timestamp
        if (!dataByTimestamp.containsKey(timedValue.timestamp)) {
            dataByTimestamp[timedValue.timestamp] = arrayListOf(timedValue)
            dataPoints.add(timedValue)
            countByTimestamp[timedValue.timestamp] = 1
            return true
        }
        // skip if not append mode
        if (!append) {
            return false
        }
        // append to the entries already stored at this timestamp
        dataByTimestamp[timedValue.timestamp]?.add(timedValue)
        dataPoints.add(timedValue)
        // increment same-timestamp count
        countByTimestamp[timedValue.timestamp] = countByTimestamp[timedValue.timestamp]!! + 1
        return true
    }

    override fun toString(): String {
        @Suppress("SpellCheckingInspection")
        val format = "{parameterId: %d, queryId: %d, index: %d, data(%d): %s}"
        return String.format(
            format, parameterId, queryId, index, dataPoints.size, dataPoints
        )
    }
}
