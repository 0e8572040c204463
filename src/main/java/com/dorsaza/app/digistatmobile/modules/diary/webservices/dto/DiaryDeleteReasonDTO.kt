/*
 * Holds deletion reasons; toString prints the list, or "null" when unset.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiaryDeleteReasonDTO {
    var Reasons: List<String>? = null

    override fun toString(): String {
        return String.format("%s", Reasons)
    }
}
