/*
 * Holds one lab value with an alarm flag and two UTC times, each given as text and as
 * milliseconds, printed as key:value pairs.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class DataLab {

    var value: String? = null
    var clTmUTC: String? = null
    var aqTmUTC: String? = null
    var clTmUTCMs: Long? = null
    var aqTmUTCMs: Long? = null
    var alarm: Boolean? = null

    override fun toString(): String {

        return "alarm:$alarm," + "value:$value," + "clTmUTC:$clTmUTC," + "clTmUTCMs:$clTmUTCMs" + "aqTmUTC:$aqTmUTC," + "aqTmUTCMs:$aqTmUTCMs"

    }

}
