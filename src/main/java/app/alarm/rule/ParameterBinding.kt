/*
 * Pairs a parameter and a comparison operator with the device and driver it came from. Device and
 * driver may be absent, and toString then prints "null" for them.
 */
package app.alarm.rule

import app.cdss.driver.CdssDevice
import app.cdss.driver.CdssParam
import app.cdss.driver.DeviceInfo
import app.cdss.model.ComparisonOperator

internal class ParameterBinding(val device: CdssDevice?, val driver: DeviceInfo?, val parameter: CdssParam, val operator: ComparisonOperator) {
    val tag = ParameterBinding::class.java.simpleName
    override fun toString(): String {
        return String.format("{%s} operator=%s, device=%s, parameter=%s, driver=%s", tag, operator, device ?: "null", parameter, driver ?: "null")
    }
}
