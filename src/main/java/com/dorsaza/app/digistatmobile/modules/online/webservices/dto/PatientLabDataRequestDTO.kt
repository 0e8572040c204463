/*
 * Request for a patient's lab data. It names the parameters to fetch, the parameter IDs to
 * exclude, the device type, the data source, alarm values and a UTC date window. Only the window
 * reaches the URL query through getParameters; the other fields ride in the object itself.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

import app.ui.util2.DateUtils2
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Date

class PatientLabDataRequestDTO() {
    var patientID: Int = 0
    var fromDate: String? = null
    var toDate: String? = null
    var parameters: Array<ParameterDTO>? = null
    var deviceType: Int = 0
    /**
     * Stays -1 unless the full constructor or a caller sets it; deviceType likewise defaults to 0.
     */
    var dataSource: Int = -1
    var paramIDsToExclude: Array<Int>? = null // parmi aa non volere
    var alarmValues: String? = null

    fun hasParameters(): Boolean{
        return parameters != null && parameters!!.isNotEmpty()
    }

    fun setDateInterval(currentFromDate: Date, currentToDate: Date) {
        fromDate = DateUtils2.formatUtc(currentFromDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        toDate = DateUtils2.formatUtc(currentToDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    constructor(patientID: Int) : this() {
        this.patientID = patientID
    }

    /**
     * Fills every field except the date window, which setDateInterval must add. The non-null
     * alarmValues and paramIDsToExclude arguments always overwrite the nullable properties.
     */
    constructor(patientID: Int, dataSource: Int, deviceType: Int, parameters: Array<ParameterDTO>?, alarmValues: String, paramIDsToExclude: Array<Int>) : this() {
        this.patientID = patientID
        this.dataSource = dataSource
        this.deviceType = deviceType
        this.parameters = parameters
        this.paramIDsToExclude = paramIDsToExclude
        this.alarmValues = alarmValues // Include the alarmValues in the request as well.
    }

    /**
     * Only fromDate and toDate go into the string, each URL-encoded as UTF-8, and both must be set
     * first because encoding a null string throws.
     */
    @Throws(UnsupportedEncodingException::class)
    fun getParameters(encoded: Boolean = true): String{

        return String.format("fromDate=%s&toDate=%s",
                URLEncoder.encode(this.fromDate,"utf-8"), URLEncoder.encode(this.toDate,"utf-8"))
    }
}
