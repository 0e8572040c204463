/*
 * Carries the fields that pick out one parameter: parameter, unit, device, channel, driver and
 * query IDs. Equality, the hash and a dash-joined string key are all built from those six fields.
 * maxDecimals and position travel with the object but take no part in its identity, so two
 * instances that differ only in them count as the same parameter.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

import com.dorsaza.app.digistatmobile.modules.online.item.OLWidgetParameter

open class ParameterDTO {
    var parameterID: Int = 0
    var unitID: Int = 0
    var actualDeviceID: Int = 0
    var actualDeviceChannel: String? = null
    var driverID: String? = null
    var queryID: Int = 0
    var maxDecimals: Int? = null
    var position: Int? = null 
    /**
     * Marks the JVM field transient, so serializers that skip transient fields leave the tag out
     * of the payload; it is only read as the prefix in toString.
     */
    @Transient
    private val TAG = "ParameterDTO"

    /**
     * Null and non-ParameterDTO values are unequal. Channel and driver compare case-sensitively,
     * with two nulls counting as equal; maxDecimals and position are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ParameterDTO?) return false
        return other != null && other.parameterID == parameterID && other.unitID == unitID && other.actualDeviceID == actualDeviceID && other.actualDeviceChannel.equals(actualDeviceChannel, ignoreCase = false) && other.driverID.equals(driverID, ignoreCase = false) && other.queryID == queryID
    }

    /**
     * Joins the six identity fields with dashes; String.format prints a null String as "null", so
     * parameter 5, unit 2, device 7, channel "A", no driver and query 0 give "5-2-7-A-null-0".
     */
    val objectKey get() = String.format("%d-%d-%d-%s-%s-%d", parameterID, unitID, actualDeviceID, actualDeviceChannel, driverID, queryID)

    /**
     * Folds the same six fields that equals compares, so equal objects hash alike: start at 31,
     * then multiply by 89 and add each field's hash, with Int overflow wrapping. A null channel or
     * driver adds 0.
     */
    override fun hashCode(): Int {
        var result = 31
        result = 89 * result + parameterID.hashCode()
        result = 89 * result + unitID.hashCode()
        result = 89 * result + actualDeviceID.hashCode()
        result = 89 * result + (actualDeviceChannel?.hashCode() ?: 0)
        result = 89 * result + (driverID?.hashCode() ?: 0)
        result = 89 * result + queryID.hashCode()

        return result
    }

    override fun toString(): String {
        return String.format("%s: {parameterID: %s, unitID: %s, actualDeviceID: %s, actualDeviceChannel: %s, driverID: %s, queryID: %s}",
                TAG, parameterID, unitID, actualDeviceID, actualDeviceChannel, driverID, queryID)
    }

    fun toWidgetParameter(): OLWidgetParameter {
        TODO()
    }

}
