/*
 * Holds one page of a patient's microbiology results as RowMicro rows with page counters. Its
 * toString prints id, patientID and notes, then each row followed by a comma inside brackets;
 * paging fields are not printed.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class PatientMicroDataDTO {
    var notes: String? = null
    var id: String? = null
    var patientID: Int? = null
    var totalPages: Int? = null
    var currentPage: Int? = null
    var pageSize: Int? = null
    var rows: Array<RowMicro>? = null
    /**
     * A null rows array prints as "rows:[]", and the last row also carries a trailing comma.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("id")
        sb.append(":")
        sb.append(id ?: "null")
        sb.append(",")
        sb.append("patientID")
        sb.append(":")
        sb.append(patientID ?: "null")
        sb.append(",")
        sb.append("notes")
        sb.append(":")
        sb.append(notes ?: "null")
        sb.append(",")
        sb.append("rows")
        sb.append(":")
        sb.append("[")
        rows?.forEach {
            sb.append(it.toString())
            sb.append(",") }
        sb.append("]")
        return sb.toString()
    }

}
