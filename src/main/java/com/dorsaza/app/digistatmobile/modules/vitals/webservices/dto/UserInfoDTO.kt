/*
 * Holds a user's first name, last name, abbreviation and action date as nullable strings, and
 * prints them as comma-separated name:value pairs with null for unset fields.
 */
package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class UserInfoDTO {

    var Firstname: String? = null
    var Lastname: String? = null
    var Abbrev: String? = null
    var ActionDate: String? = null

    override fun toString(): String {
        return "Firstname:" + (Firstname ?: "null") +
                ",Lastname:" + (Lastname ?: "null") +
                ",Abbrev:" + (Abbrev ?: "null") +
                ",ActionDate:" + (ActionDate ?: "null")
    }
}
