/*
 * Pairs a subject ID with template text and renders both as SubjectID:…,Text:…, printing null for
 * unset values.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiaryTemplateDTO {
    var SubjectID: Int? = null
    var Text: String? = null

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("SubjectID:").append(SubjectID?:"null")
            .append(",Text:").append(Text?:"null")
        return builder.toString()
    }
}
