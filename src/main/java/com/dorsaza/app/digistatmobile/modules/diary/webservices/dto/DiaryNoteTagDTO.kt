/*
 * Describes one note tag by ID, label, color string and index. All four must be passed to the
 * constructor, though any may be null.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiaryNoteTagDTO(var ID: Int?, var Tag: String?, var Color: String?, var Index: Int?) {

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("ID:")
        sb.append(ID ?: "null")
        sb.append(",Index:")
        sb.append(Index ?: "null")
        sb.append(",Tag:")
        sb.append(Tag ?: "null")
        sb.append(",Color:")
        sb.append(Color ?: "null")

        return sb.toString()
    }
}
