package app.cdss.items

/**
 * One parameter of a range rule: the device parameter it watches and its six thresholds, kept as
 * typed text, low to high on each side.
 */
data class ItemData(
        var parameterId: String = "",
        var lowLow: String = "",
        var lowMedium: String = "",
        var lowHigh: String = "",
        var highLow: String = "",
        var highMedium: String = "",
        var highHigh: String = "",
        var state: Boolean = true) {

    // Unit and device type stand outside the constructor, so they are no part of equality:
    // RangeParameter.copy(), which Back compares the form with, leaves them out.
    var unitId: String = ""
    var deviceType: Int = 0
    var name: String = ""
    var parameterName: String = ""
    var unitName: String = ""
    var decimals: Int = 0
    var position: Int = 0

    /**
     * Which thresholds failed the last validation; null until validated.
     */
    var errorFlags: ItemFlags? = null

    /** The parameter as a <Param> element, in the form a range rule's custom data is read from. */
    fun toXml(): String = String.format(
        "<Param ID=\"%s\" Unit=\"%s\" deviceType=\"%d\" lowL=\"%s\" lowM=\"%s\" lowH=\"%s\" highL=\"%s\" highM=\"%s\" highH=\"%s\" paused=\"%s\" />",
        parameterId, unitId, deviceType, lowLow, lowMedium, lowHigh, highLow, highMedium, highHigh, if (state) "0" else "1")
}
