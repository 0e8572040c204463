/*
 * Holds a diary author's ID, abbreviation and names, with value equality over all four fields, so
 * instances holding equal values compare and hash alike.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiaryAuthorDTO(
    var ID: String?,
    var Abbrev: String? = null,
    var FirstName: String? = null,
    var LastName: String? = null
) {

    /**
     * Convenience form for ID and abbreviation only; both must be non-null here, and both names
     * stay null.
     */
    constructor(ID: String, Abbrev: String) : this(ID, Abbrev, null, null)

    override fun equals(obj: Any?): Boolean {
        return obj is DiaryAuthorDTO &&
                obj.ID == ID && obj.Abbrev == Abbrev && obj.FirstName == FirstName && obj.LastName == LastName
    }

    /**
     * Starts at 31 and folds in each field with factor 89, with a null field adding 0, which keeps
     * the hash consistent with equals.
     */
    override fun hashCode(): Int {
        var result = 31
        result = 89 * result + (ID?.hashCode() ?: 0)
        result = 89 * result + (Abbrev?.hashCode() ?: 0)
        result = 89 * result + (FirstName?.hashCode() ?: 0)
        result = 89 * result + (LastName?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb
            .append("ID:")
            .append(ID ?: "null")
            .append(",Abrrev:")
            .append(Abbrev ?: "null")
            .append(",FirstName:")
            .append(FirstName ?: "null")
            .append(",LastName:")
            .append(LastName ?: "null")
        return sb.toString()
    }
}
