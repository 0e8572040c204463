/*
 * A DataPoint that also carries parameter and unit names for display. copyFrom takes value,
 * timestamp and both alarm flags, but leaves unit, label, highlighted and the names unchanged.
 */
package app.diary.model

class LabeledDataPoint : DataPoint("", 0) {
    var parameterName: String = ""
    var unitName: String = ""

    fun copyFrom(dataPoint: DataPoint) {
        value = dataPoint.value
        timestamp = dataPoint.timestamp
        isAlarm = dataPoint.isAlarm
        isCritical = dataPoint.isCritical
    }
    override fun toString(): String {
        @Suppress("SpellCheckingInspection")
        return String.format(
            "pName: %s, pValue: %s, pDate: %d, pUnit: %s",
            parameterName, value, timestamp, unitName
        )
    }
}
