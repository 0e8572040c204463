/*
 * Holds one device event reported for a patient: IDs, the clinical timestamp kept as text, type
 * codes, descriptions and an end-event flag. Its toString prints most fields as "name:value,"
 * pairs for logging.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class PatientDeviceEventDTO {
    var eventID: String? = null
    var dateTimeClinical: String? = null
    var deviceTypeID: Int? = null
    var code: String? = null
    var description: String? = null
    /**
     * Non-null and false by default, so a payload that omits the flag reads as a start or plain
     * event.
     */
    var isEndEvent: Boolean = false
    var eventTypeCode: Int? = null
    var wfmID: String? = null
    var deviceTypeDescription: String? = null

    /**
     * description and deviceTypeDescription are not printed. Every pair, including the last, ends
     * in a comma, e.g. "eventID:e1,...,wfmID:null,".
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("eventID")
        sb.append(":")
        sb.append(eventID ?: "null")
        sb.append(",")
        sb.append("dateTimeClinical")
        sb.append(":")
        sb.append(dateTimeClinical ?: "null")
        sb.append(",")
        sb.append("deviceTypeID")
        sb.append(":")
        sb.append(deviceTypeID ?: "null")
        sb.append(",")
        sb.append("code")
        sb.append(":")
        sb.append(code ?: "null")
        sb.append(",")
        sb.append("isEndEvent")
        sb.append(":")
        sb.append(isEndEvent)
        sb.append(",")
        sb.append("eventTypeCode")
        sb.append(":")
        sb.append(eventTypeCode ?: "null")
        sb.append(",")
        sb.append("wfmID")
        sb.append(":")
        sb.append(wfmID ?: "null")
        sb.append(",")
        return sb.toString()
    }
}
