/*
 * Records when a note was deleted, why, and by whom. toString prints Reason, then DeletedBy in
 * brackets, then DeletedTime, writing null for unset values.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiaryNoteDeleteInfoDTO(var DeletedTime: Long? = null, var Reason: String? = null, var DeletedBy: DiaryAuthorDTO? = null) {

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Reason:")
        sb.append(Reason ?: "null")
        sb.append(",DeletedBy:[")
        sb.append(DeletedBy?.toString() ?: "null")
        sb.append("],DeletedTime:")
        sb.append(DeletedTime ?: "null")
        return sb.toString()
    }
}
