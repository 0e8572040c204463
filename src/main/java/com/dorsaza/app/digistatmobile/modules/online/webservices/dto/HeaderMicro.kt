/*
 * Carries one microbiology column heading: an index, a string id, display text and a code, all
 * nullable and null by default.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class HeaderMicro {
    var index: Int? = null
    var id: String? = null
    var text: String? = null
    var code: String? = null

    override fun toString(): String {
        val sb = StringBuilder()
        // Prints index, id, text and code as name:value pairs, writes null for unset values, and
        // ends with a comma.
        sb.append("index:")
            .append(this.index ?: "null")
            .append("id:")
            .append(this.id ?: "null")
            .append("text:")
            .append(this.text ?: "null")
            .append(",code:")
            .append(this.code ?: "null")
            .append(",")
        return sb.toString()
    }

}
