/*
 * Holds one text, value and resistance entry as nullable strings, printed as key:value pairs.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class AbgExamDTO {

    var text: String? = null
    var value: String? = null
    var resistance: String? = null

    override fun toString(): String {

        return "text:$text," + "value:$value," + "resistance:$resistance"

    }

}
