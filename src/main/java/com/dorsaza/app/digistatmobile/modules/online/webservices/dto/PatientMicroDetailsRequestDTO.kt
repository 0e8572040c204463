/*
 * Holds the parameters for a request about one specimen's microbiology details. Every field has a
 * non-null default, and hideEmptyResults starts as true.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class PatientMicroDetailsRequestDTO {
    var patientID: Int = 0
    var dshId: Int = 0
    var parameterID: Int = 0
    var specimenID: Int = 0
    /**
     * Stays an empty string until a caller sets it.
     */
    var collectionDateUtc: String = ""
    var specimenFieldID: Int =0
    var examFieldID: Int = 0
    var codeForGermIdentified: String = ""
    var resultCodesToExclude: String = ""
    var resultStatusDefinitive:String=""
    var hideEmptyResults: Boolean = true
    var useDatetimeAsUtc: Boolean = true

}
