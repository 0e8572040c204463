/*
 * Describes one queried online parameter: its IDs, names, index, data source and driver. From
 * these it builds a composite string key.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

import android.util.Base64

class OLQueriedType {
    var parameterID: Int? = null
    var unitID: Int? = null
    var actualDeviceId: Int? = null
    var actualDeviceChannel: String? = null
    var dataSource: Int? = null
    var unitName: String? = null
    var parameterName: String? = null
    var index: Int? = null
    var driverID: String? = null
    var queryId: Int? = null

    /**
     * Rebuilt on every read as parameterID-unitID-queryId-base64(driverID). Null IDs become 0 and
     * a null driver is encoded as an empty string. For example, parameterID 5, unitID 2, queryId 7
     * and driverID "ab" give 5-2-7-YWI=.
     */
    val objectKey2: String
        get () {
            var str = driverID ?: ""
            // NO_WRAP keeps line breaks out of the encoded driver. The standard Base64 alphabet
            // has no dash, so the dashes in the key only ever separate its parts.
            var dbStr = Base64.encodeToString(str.toByteArray(), Base64.NO_WRAP)
            return String.format("%d-%d-%d-%s", parameterID ?: 0, unitID ?: 0, queryId ?: 0, dbStr)
        }

    override fun toString(): String {
        val sb = StringBuilder()
        // The string leaves out dataSource, unitName and parameterName, so two objects that differ
        // only in those fields print the same.
        sb.append("parameterID:")
            .append(this.parameterID ?: "null")
            .append(",unitID:")
            .append(this.unitID ?: "null")
            .append(",actualDeviceId:")
            .append(this.actualDeviceId ?: "null")
            .append(",actualDeviceChannel:")
            .append(this.actualDeviceChannel ?: "null")
            .append("driverID:")
            .append(this.driverID ?: "null")
            .append("queryId:")
            .append(this.queryId ?: "null")
            .append("index:")
            .append(this.index ?: "null")
        return sb.toString()
    }

}
