/*
 * Bundles the IDs that select one data series: parameter, unit, driver, query, device and device
 * channel. They are constructor properties that default to null, so callers can pass any subset by
 * name.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class KeyForDataDTO(
    var parameterID: Int? = null,
    var unitID: Int? = null,
    var driverID: String? = null,
    var queryId: Int? = null,
    var actualDeviceID: Int? = null,
    var actualDeviceChannel: String? = null
) {

    override fun toString(): String {
        val sb = StringBuilder()
        // Lists queryID first, unlike the constructor's order, and writes null for absent values.
        sb.append("queryID:")
            .append(this.queryId ?: "null")
            .append(",parameterID:")
            .append(this.parameterID ?: "null")
            .append(",unitID:")
            .append(this.unitID ?: "null")
            .append(",driverID:")
            .append(this.driverID ?: "null")
            .append(",actualDeviceID:")
            .append(this.actualDeviceID ?: "null")
            .append(",actualDeviceChannel:")
            .append(this.actualDeviceChannel ?: "null")
        return sb.toString()
    }

}
