/*
 * Collects the DataPoints of one chart line, identified by parameter, type, source and index. It
 * accepts at most one point per timestamp, so an existing value is never overwritten.
 */
package app.diary.model

import app.archive.Logger2

/**
 * Data series that represents one data line in the chart
 */
class DataSeries(
    val parameterId: Int,
    val typeId: Int,
    val sourceId: Int,
    var name: String,
    var unit: String,
    var rangeText: String,
    rangeText2: String,
    seriesType: ParameterAPISourceValidationType,
    val index: Int
) {
    private val tag = DataSeries::class.java.simpleName
    val dataPoints = ArrayList<DataPoint>()

    /**
     * The linear scan finds points with dp's timestamp. For example, adding 1000, 2000 and then
     * 1000 keeps only the first two. dataPoints is a public list, so more than one match can only
     * come from direct edits. In that case only the matches are logged, while a single match logs
     * both values; either way dp is dropped.
     */
    fun addDataPoint(dp: DataPoint) {
        // look for items with the same timestamp (warn and discard if found)
        val duplicates = ArrayList<DataPoint>()
        for (item: DataPoint in dataPoints)
            if (item.timestamp == dp.timestamp)
                duplicates.add(item)
        if (duplicates.size > 1) {
            Logger2.warn(tag, String.format("addDataPoint: WARN: check these values: %s", duplicates))
            return
        }
        if (duplicates.size == 1) {
            Logger2.warn(
                tag,
                String.format(
                    "addDataPoint: DEBUG: warn! datapoint already found at %d: %s. Discarding %s",
                    dp.timestamp, duplicates[0].toDebugString(), dp.toDebugString()
                )
            )
            return
        }
        dataPoints.add(dp)
    }

    /**
     * Example: index 2, parameterId 7, typeId 1, sourceId 3 and name "HR" give "2-7-1-3-HR", while
     * getShortKey gives "7-1-2". The short key leaves out source and name, so series differing
     * only in those share it.
     */
    fun getKey(): String {
        return String.format("%d-%d-%d-%d-%s", index, parameterId, typeId, sourceId, name)
    }

    fun getShortKey(): String {
        return String.format("%d-%d-%d", parameterId, typeId, index)
    }

    override fun toString(): String {
        @Suppress("SpellCheckingInspection")
        return String.format("parameterId: %d, data: %s", parameterId, dataPoints)
    }
}
