/*
 * Describes a device-events query for one patient over a time window. setDateInterval stores both
 * bounds as UTC text, and getParameters turns them into a URL query string.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

import app.ui.util2.DateUtils2
import java.net.URLEncoder
import java.util.Date

class PatientDeviceEventsRequestDTO() {
    var patientID: Int = 0


    var fromDate: String? = null
    var toDate: String? = null

    /**
     * setDateInterval must run first, since URLEncoder.encode throws on a null string. Each bound
     * is encoded as UTF-8, so "12:00" becomes "12%3A00".
     */
    fun getParameters(encoded: Boolean = true): String{

        return String.format("fromDate=%s&toDate=%s",
                URLEncoder.encode(this.fromDate,"utf-8"), URLEncoder.encode(this.toDate,"utf-8"))
    }

    constructor(patientID: Int) : this() {
        this.patientID = patientID
    }

    fun setDateInterval(currentFromDate: Date, currentToDate: Date) {
        fromDate = DateUtils2.formatUtc(currentFromDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        toDate = DateUtils2.formatUtc(currentToDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }
}
