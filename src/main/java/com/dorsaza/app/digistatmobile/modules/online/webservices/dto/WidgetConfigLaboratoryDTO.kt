/*
 * Adds device type, range visibility, alarm and aggregation rules, excluded parameter ids and
 * parameters to the base widget configuration. toString appends these after the base text.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

/*
 * DTO for the laboratory Widget configuration object
 */
class WidgetConfigLaboratoryDTO : WidgetConfigBaseDTO() {
    var deviceType: Int? = null
    var isRangeVisible: Boolean? = null
    /**
     * Nullable, but starts as an empty string rather than null.
     */
    var alarmRule: String? = ""
    var aggregationRule: Int = 0
    var paramIDsToExclude: List<Int>? = null
    var parameters: List<WidgetParamDTO>? = null

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(super.toString())
            .append("deviceType:").append(deviceType ?: "null")
            .append(",isRangeVisible:").append(isRangeVisible ?: "null")
            .append(",alarmRule:").append(alarmRule ?: "null")
            .append(",aggregationRule:").append(aggregationRule)

        // Each id is followed by a comma, so ids 3 and 7 print as "[3,7,]".
        sb.append(",paramIDsToExclude:[")
        paramIDsToExclude?.forEach {
            sb.append(it).append(",")
        }
        sb.append("]")

        // No comma is added before this label, so it follows the closing bracket directly, as in
        // "]parameters:[".
        sb.append("parameters:[")
        parameters?.forEach {
            sb.append(it.toString()).append(",")
        }
        sb.append("]")

        return sb.toString()
    }
}
