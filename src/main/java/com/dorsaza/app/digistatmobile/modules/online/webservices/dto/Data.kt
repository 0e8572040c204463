/*
 * Holds one recorded value, with its UTC time as text and as milliseconds, plus alarm, note and
 * edit fields. toString leaves out parameterIndex.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class Data {

    var value: String? = null
    var clTmUTC: String? = null
    var clTmUTCMs: Long? = null
    var alarm: Boolean? = null
    var note: String? = null
    var edit: Boolean? = null
    var parameterIndex: Int? = null
    override fun toString(): String {

        return "alarm:$alarm," + "note:$note," + "value:$value," + "edit:$edit," + "clTmUTC:$clTmUTC," + "clTmUTCMs:$clTmUTCMs"

    }

}
