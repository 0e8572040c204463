/*
 * Holds one patient's data response as an array of Row entries plus an array of OLQueriedType
 * entries. Its toString writes id, patientID and notes, then each array inside brackets.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class PatientDataAsRowDTO {
    var notes: String? = null
    var id: String? = null
    var patientID: Int? = null
    var rows: Array<Row>? = null
    var queried: Array<OLQueriedType>? = null
    /**
     * Every element is followed by a comma, including the last, and nothing separates the rows
     * bracket from "queried". One row gives "rows:[r,]queried:[]", and a null array prints as
     * empty brackets.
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
        sb.append("queried")
        sb.append(":")
        sb.append("[")
        queried?.forEach {
            sb.append(it.toString())
            sb.append(",") }
        sb.append("]")
        return sb.toString()
    }

}
