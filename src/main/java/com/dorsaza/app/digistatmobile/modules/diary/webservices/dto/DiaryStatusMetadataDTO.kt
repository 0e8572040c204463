/*
 * Holds per-status note counts and turns them into the list of status codes whose count is
 * positive, plus a debug string.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiaryStatusMetadataDTO {
    var Deleted: Int? = null
    var Drafts: Int? = null
    var NotValidated: Int? = null
    var Validated: Int? = null

    // Status codes of the note groups that have at least one entry
    fun getItemsAsArray(): ArrayList<Int> {
        // Codes are appended in the fixed order 4, 1, 2, 3, and a null count counts as zero; e.g.
        // Drafts=2, Validated=5, Deleted=0, NotValidated=null gives [1, 3].
        val items = ArrayList<Int>()
        val deleted = 4
        if ((Deleted?.toInt() ?:0) > 0) {
            items.add(deleted)
        }
        val drafts = 1
        if ((Drafts?.toInt() ?:0) > 0) {
            items.add(drafts)
        }
        val notValidated = 2
        if ((NotValidated?.toInt() ?:0) > 0) {
            items.add(notValidated)
        }
        val validated = 3
        if ((Validated?.toInt() ?:0) > 0) {
            items.add(validated)
        }

        return items
    }

    override fun toString(): String {
        val builder = StringBuilder()
        // The output ends with a trailing comma after the Validated value.
        builder.append("Deleted:").append(Deleted?:"null")
            .append(",Drafts:").append(Drafts?:"null")
            .append(",NotValidated:").append(NotValidated?:"null")
            .append(",Validated:").append(Validated?:"null")
            .append(",")
        return builder.toString()
    }
}
