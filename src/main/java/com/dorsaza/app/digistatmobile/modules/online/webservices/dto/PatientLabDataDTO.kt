/*
 * Holds one page of a patient's lab results: the page counters plus RowLab rows. Its toString
 * prints id, patientID and notes, then each row followed by a comma inside brackets; the paging
 * fields are left out.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class PatientLabDataDTO {
    var notes: String? = null
    var id: String? = null
    var patientID: Int? = null
    var totalPages: Int? = null
    var currentPage: Int? = null
    var pageSize: Int? = null
    var rows: Array<RowLab>? = null
    /**
     * A null rows array prints as "rows:[]".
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
