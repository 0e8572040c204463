/*
 * Carries one diary category with its index, name, colour, subjects and preset phrases, all
 * nullable, and renders them as a single line for logging.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiaryCategoryDTO {
    var ID: Int? = null
    var Index: Int? = null
    var Name: String? = null
    var Color: String? = null
    var Subjects: List<DiarySubjectDTO>? = null
    var Phrases: MutableList<DiaryCategoryPhraseDTO>? = null

    override fun toString(): String {
        val sb = StringBuilder()
        sb
            .append("ID:")
            .append(ID ?: "null")
            .append(",Index:")
            .append(Index ?: "null")
            .append(",Name:")
            .append(Name ?: "null")
            .append(",Color:")
            .append(Color ?: "null")
            .append(",Subjects:[")
        // A null list prints as empty brackets, and every element is followed by a comma, so
        // subjects a and b print as "[a,b,]".
        if (Subjects != null) {
            for (subject in Subjects!!) {
                sb.append(subject.toString()).append(",")
            }
        }
        sb.append("],Phrases:[")
        if (Phrases != null) {
            for (phrase in Phrases!!) {
                sb.append(phrase.toString()).append(",")
            }
        }
        sb.append("]")
        return sb.toString()
    }
}
