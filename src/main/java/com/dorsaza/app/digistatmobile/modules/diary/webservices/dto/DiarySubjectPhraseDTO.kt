/*
 * Holds one diary subject phrase: its ID, owning subject ID and text. toString prints SubjectID
 * under the label CategoryID.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiarySubjectPhraseDTO {
    var ID: Int? = null
    var SubjectID: Int? = null
    var Text: String? = null

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("ID:").append(ID?:"null")
            .append(",CategoryID:").append(SubjectID?:"null")
            .append(",Text:").append(Text?:"null")
        return builder.toString()
    }
}
