/*
 * Describes one exam performed on a specimen: its results, order identifiers, code, text,
 * observation time as a string, and summary flags for germ presence and definitive results.
 * toString flattens all of these into a single line.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class SpecimenExamDTO {

    var examId: String? = null
    var results: Array<ExamResultDTO>? = null
    var placerOrder: String? = null
    var fillerOrder: String? = null
    var fillerOrderUniversalId: String? = null
    var code: String? = null
    var text: String? = null
    var observationDateUtc: String? = null
    var dshID: Int? = null
    /**
     * Both flags are nullable and stay null until set, so readers must handle null separately from
     * false.
     */
    var isGermFound: Boolean? = null
    var atLeastOneResultIsDefinitive: Boolean? = null


    override fun toString(): String {
        // Results are written first, each followed by a comma. The other fields come after the
        // closing bracket, with unset ones shown as "null".
        val s = StringBuilder("examId:" + (examId ?: "null") + ",results:[")
        results?.forEach {
            s.append(it.toString()).append(",")
        }
        s.append(
            "],placerOrder:" + (placerOrder ?: "null") +
                    ",fillerOrder:" + (fillerOrder ?: "null") +
                    ",fillerOrderUniversalId:" + (fillerOrderUniversalId ?: "null") +
                    ",code:" + (code ?: "null") +
                    ",text:" + (text ?: "null") +
                    ",observationDateUtc:" + (observationDateUtc ?: "null") +
                    ",dshID:" + (dshID?.toString() ?: "null") +
                    ",isGermFound:" + (isGermFound?.toString() ?: "null") +
                    ",atLeastOneResultIsDefinitive:" + (atLeastOneResultIsDefinitive?.toString() ?: "null")
        )

        return s.toString()
    }
}
