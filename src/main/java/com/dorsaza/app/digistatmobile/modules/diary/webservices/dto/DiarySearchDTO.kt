/*
 * Carries the free-text part of a diary search.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiarySearchDTO {
    var Text: String? = null
    /**
     * True when Text is null or the empty string. A single space counts as non-empty.
     */
    fun isEmpty(): Boolean {
        return Text.isNullOrEmpty()
    }
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Text:")
        sb.append(Text ?: "null")
        return sb.toString()
    }
}
