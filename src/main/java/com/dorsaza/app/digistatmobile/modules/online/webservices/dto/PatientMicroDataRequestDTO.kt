/*
 * Holds the filters for a patient microbiology data request and turns its date window into a URL
 * query string. Callers fill the ID, code and flag fields, either directly or through the
 * secondary constructor. They then call setDateInterval, because both dates start null and
 * getParameters reads only those two dates.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

import app.ui.util2.DateUtils2
import java.net.URLEncoder
import java.util.Date

class PatientMicroDataRequestDTO() {
    var fromDate: String? = null
    var toDate: String? = null
    var patientID: Int = 0
    var parameterID: Int = 0
    var specimenFieldID: Int =0
    var examFieldID: Int = 0
    var codeForGermIdentified: String = ""
    var resultCodesToExclude: String = ""
    var resultStatusDefinitive:String=""
    var hideEmptyResults: Boolean? = false
    var useDatetimeAsUtc: Boolean? = true

    /**
     * Only fromDate and toDate go into the query; the IDs, codes and flags are left out. URL
     * encoding turns each colon of the timestamp into %3A.
     */
    fun getParameters(encoded: Boolean = true): String {
        return String.format(
            "fromDate=%s&toDate=%s",
            URLEncoder.encode(this.fromDate, "utf-8"),
            URLEncoder.encode(this.toDate, "utf-8"))
    }

    /**
     * Both bounds are formatted in UTC with milliseconds and a literal Z suffix, whatever
     * useDatetimeAsUtc holds.
     */
    fun setDateInterval(currentFromDate: Date,currentToDate: Date){
        this.fromDate=DateUtils2.formatUtc(currentFromDate,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        this.toDate=DateUtils2.formatUtc(currentToDate,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    /**
     * The primary constructor leaves fromDate and toDate null until setDateInterval runs.
     */
    constructor(
        patientID: Int,
        parameterID: Int,
        specimenFieldID: Int,
        examFieldID: Int,
        codeForGermIdentified: String,
        resultCodesToExclude:String,
        resultStatusDefinitive:String,
        hideEmptyResults: Boolean,
        useDatetimeAsUtc: Boolean
    ) : this() {
        this.patientID = patientID
        this.parameterID = parameterID
        this.specimenFieldID = specimenFieldID
        this.examFieldID = examFieldID
        this.codeForGermIdentified = codeForGermIdentified
        this.resultCodesToExclude = resultCodesToExclude
        this.resultStatusDefinitive = resultStatusDefinitive
        this.hideEmptyResults = hideEmptyResults
        this.useDatetimeAsUtc = useDatetimeAsUtc
    }
}
