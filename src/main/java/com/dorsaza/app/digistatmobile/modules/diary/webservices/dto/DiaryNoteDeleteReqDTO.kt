/*
 * Request body naming a note by string ID and giving a deletion reason. toString prints both, or
 * null.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiaryNoteDeleteReqDTO(var ID: String? = null, var Reason: String? = null) {
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("ID:")
        sb.append(ID ?: "null")
        sb.append(",Reason:")
        sb.append(Reason ?: "null")
        return sb.toString()
    }
}
