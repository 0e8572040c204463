/*
 * Holds a note's history: its ID, creation time, status, deletion info and the list of its
 * versions, each a DiaryNoteVersionDTO. toString nests the deletion info and the versions in
 * brackets.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiaryNoteHistoryDTO {
    var ID: Int? = null
    var CreationTimestamp: Long? = null
    var Status: Int? = null
    var DeletedInfo: DiaryNoteDeleteInfoDTO? = null
    var Versions: List<DiaryNoteVersionDTO>? = null

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("ID:")
        sb.append(ID ?: "null")
        sb.append(",CreationTimestamp:")
        sb.append(CreationTimestamp ?: "null")
        sb.append(",Status:")
        sb.append(Status ?: "null")
        sb.append(",DeletedInfo:[")
        sb.append(DeletedInfo?.toString() ?: "null")
        sb.append("],Versions:[")
        // Each version is followed by a comma, and a null list gives Versions:[].
        Versions?.forEach {
            sb.append(it.toString())
            sb.append(",")
        }
        sb.append("]")
        return sb.toString()
    }
}
