/*
 * Request body setting a note's relevant flag by string ID. toString prints the ID and the flag,
 * or null.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiaryNoteRelevantDTO(var ID: String? = null, var Relevant: Boolean? = null) {
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("ID:")
        sb.append(ID ?: "null")
        sb.append(",Name:")
        sb.append(Relevant ?: "null")
        return sb.toString()
    }
}
