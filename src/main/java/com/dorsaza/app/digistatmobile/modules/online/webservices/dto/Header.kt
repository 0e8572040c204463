/*
 * Holds the identifying fields of one online data column: unit and parameter names plus numeric
 * IDs for data source, query, parameter, unit and device, with a string driver ID and device
 * channel. Every field is nullable and starts as null, so whoever fills it sets only the values it
 * has.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class Header {
    var dataSource: Int? = null
    var unitName: String? = null
    var parameterName: String? = null
    var queryId: Int? = null
    var parameterID: Int? = null
    var unitID: Int? = null
    var driverID: String? = null
    var actualDeviceID: Int? = null
    var actualDeviceChannel: String? = null

    override fun toString(): String {
        val sb = StringBuilder()
        // Writes each field as a name:value pair in a fixed order, separated by commas, and prints
        // the text null for any unset field. For example: unitName:ICU,parameterName:null,... The
        // queryId value appears under the key queryID.
        sb.append("unitName:")
            .append(this.unitName ?: "null")
            .append(",parameterName:")
            .append(this.parameterName ?: "null")
            .append(",dataSource:")
            .append(this.dataSource ?: "null")
            .append(",queryID:")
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
