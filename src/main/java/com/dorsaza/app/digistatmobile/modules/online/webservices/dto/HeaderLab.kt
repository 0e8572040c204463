/*
 * Describes one lab-result column: its index, unit and parameter names, a range string, three
 * aggregator captions, and numeric parameter, unit and query IDs. All fields are mutable, nullable
 * and default to null, so a partly filled instance is normal.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class HeaderLab {
    var index: Int? = null
    var unitName: String? = null
    var parameterName: String? = null
    var range: String? = null
    var aggregator1Text: String? = null
    var aggregator2Text: String? = null
    var aggregator3Text: String? = null

    /**
     * The numeric IDs are kept separate from the display texts above, and toString prints them
     * after those texts.
     */
    var parameterID: Int? = null
    var unitID: Int? = null
    var queryID: Int? = null

    override fun toString(): String {
        val sb = StringBuilder()
        // Emits name:value pairs in the order the fields are declared, writes the text null for
        // unset fields, and ends with a comma after the queryID value.
        sb.append("index:")
            .append(this.index ?: "null")
            .append("unitName:")
            .append(this.unitName ?: "null")
            .append(",parameterName:")
            .append(this.parameterName ?: "null")
            .append(",range:")
            .append(this.range ?: "null")
            .append(",aggregator1Text:")
            .append(this.aggregator1Text ?: "null")
            .append(",aggregator2Text:")
            .append(this.aggregator2Text ?: "null")
            .append(",aggregator3Text:")
            .append(this.aggregator3Text ?: "null")
            .append(",parameterID:")
            .append(this.parameterID ?: "null")
            .append(",unitID:")
            .append(this.unitID ?: "null")
            .append(",queryID:")
            .append(this.queryID ?: "null")
            .append(",")
        return sb.toString()
    }

}
