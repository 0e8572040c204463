/*
 * Pairs one specimen header with its exam entries and a separately stored exam count; nothing here
 * checks the count against the array length.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class MicroSpecimenDTO {
    var header: SpecimenHeaderDTO? = null
    var exams: Array<SpecimenExamDTO>? = null
    var examsCount: Int? = null

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("header:")
            .append(this.header?.toString() ?: "null")
        sb.append(",exams:[")
        // A null exams array prints as []. Otherwise a comma follows every exam, so two exams
        // print as [a,b,].
        if (this.exams != null) {
            for (spec in exams!!) {
                sb.append(spec.toString()).append(",")
            }
        }
        sb.append("],examsCount:")
            .append(this.examsCount?.toString() ?: "null")
        return sb.toString()
    }

}
