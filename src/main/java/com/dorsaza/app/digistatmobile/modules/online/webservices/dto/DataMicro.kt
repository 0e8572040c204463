/*
 * Holds one value with specimenID and dshID identifiers, a UTC time as text and as milliseconds,
 * and two nullable flags. toString prints every field as key:value pairs.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class DataMicro {

    var dshID: Int? = null

    var value: String? = null

    var specimenID: String? = null

    var clTmUTC: String? = null

    var clTmUTCMs: Long? = null

    var isGermFound: Boolean? = null

    var atLeastOneResultIsDefinitive: Boolean? = null

    override fun toString(): String {

        return "isGermFound:$isGermFound," + "value:$value," + "clTmUTC:$clTmUTC," + "clTmUTCMs:$clTmUTCMs" + "specimenID:$specimenID," + "dshID:$dshID" + "atLeastOneResultIsDefinitive:$atLeastOneResultIsDefinitive"

    }

}
