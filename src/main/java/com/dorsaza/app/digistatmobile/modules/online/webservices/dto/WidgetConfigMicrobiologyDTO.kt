/*
 * Holds the settings of one microbiology widget as nullable mutable properties on top of the base
 * widget configuration, and renders them as one comma-separated line. Nothing is validated or
 * defaulted here, so every field stays null until something assigns it.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

/**
 * Konfiguration eines Microbiology-Widgets
 */
class WidgetConfigMicrobiologyDTO: WidgetConfigBaseDTO() {
    var parameterID: Int? = null
    var specimenFieldID: Int? = null
    var examFieldID: Int? = null
    var codeForGermIdentified: String? = null
    var resultCodesToExclude: String? = null
    var resultStatusDefinitive: String? = null
    /**
     * These flags are nullable Booleans, so an unset value (null) stays distinct from an explicit
     * false.
     */
    var hideEmptyResults: Boolean? = null
    var useDatetimeAsUtc: Boolean? = null
    var showSpecimFilters: Boolean? = null
    var abgColorSDark: String? = null
    var abgColorSLight: String? = null
    var abgColorRDark: String? = null
    var abgColorRLight: String? = null

    override fun toString(): String {

        // The base class's text is joined directly to parameterID with nothing added between them.
        // The inherited dataSource is printed between showSpecimFilters and abgColorSDark, and
        // each null prints as the word null.
        return  "${super.toString()}" +
                "parameterID:${parameterID ?: "null"},"+
                "specimenFieldID:${specimenFieldID ?: "null"},"+
                "examFieldID:${examFieldID ?: "null"},"+
                "codeForGermIdentified:${codeForGermIdentified ?: "null"},"+
                "resultCodesToExclude:${resultCodesToExclude ?: "null"},"+
                "resultStatusDefinitive:${resultStatusDefinitive ?: "null"},"+
                "hideEmptyResults:${hideEmptyResults ?: "null"},"+
                "useDatetimeAsUtc:${useDatetimeAsUtc ?: "null"},"+
                "showSpecimFilters:${showSpecimFilters ?: "null"},"+
                "dataSource:${dataSource ?: "null"},"+
                "abgColorSDark:${abgColorSDark ?: "null"},"+
                "abgColorSLight:${abgColorSLight ?: "null"},"+
                "abgColorRDark:${abgColorRDark ?: "null"}," +
                "abgColorRLight:${abgColorRLight ?: "null"}"
    }
}
