/*
 * Pairs a subject ID with its text. toString prints ID and then Text, writing null for an unset
 * value.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiaryNoteSubjectDTO {
    var ID: Int? = null
    var Text: String? = null
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("ID:")
        sb.append(ID ?: "null")
        sb.append(",Text:")
        sb.append(Text ?: "null")

        return sb.toString()
    }
}
