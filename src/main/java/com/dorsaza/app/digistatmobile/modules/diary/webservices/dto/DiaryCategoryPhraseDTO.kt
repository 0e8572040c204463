/*
 * Holds one preset phrase text with its own ID and the ID of its category, printing any null field
 * as the word null.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiaryCategoryPhraseDTO {
    var ID: Int? = null
    var CategoryID: Int? = null
    var Text: String? = null

    override fun toString(): String {
        val sb = StringBuilder()
        sb
            .append("ID:")
            .append(ID ?: "null")
            .append(",CategoryID:")
            .append(CategoryID ?: "null")
            .append(",Text:")
            .append(Text ?: "null")
        return sb.toString()
    }
}
