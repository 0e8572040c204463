/*
 * Request body for patient data rows: the patient, an optional parameter list, a data source that
 * stays -1 unless set, and a UTC time window.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

import app.ui.util2.DateUtils2
import java.util.Date

class PatientDataRowRequestDTO() {
    var patientID: Int = 0
    var fromDate: String? = null
    var toDate: String? = null
    var parameters: Array<ParameterDTO>? = null
    var dataSource: Int = -1

    /**
     * True only when the array is non-null and holds at least one entry.
     */
    fun hasParameters(): Boolean{
        return parameters != null && parameters!!.isNotEmpty()
    }

    /**
     * Both bounds use the same UTC pattern with milliseconds and a literal Z.
     */
    fun setDateInterval(currentFromDate: Date, currentToDate: Date) {
        fromDate = DateUtils2.formatUtc(currentFromDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        toDate = DateUtils2.formatUtc(currentToDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }
}
