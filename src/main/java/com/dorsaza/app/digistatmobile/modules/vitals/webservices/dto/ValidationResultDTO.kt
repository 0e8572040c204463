/*
 * Carries a validation outcome: a success flag that defaults to false, an optional dataset-level
 * error, and error messages keyed by item id. toString lists every item error inside brackets.
 */
package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class ValidationResultDTO {

    var IsSuccess: Boolean = false
    var DatasetError: String? = null
    /**
     * Starts as an empty map rather than null, so callers can add item errors without a null
     * check.
     */
    var ItemErrors: MutableMap<String, String> = mutableMapOf()

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("IsSuccess:").append(IsSuccess).append(",DatasetError:").append(DatasetError?:"null").append(",ItemErrors:[")
        val iter = ItemErrors.keys.iterator()
        var first = true
        while (iter.hasNext()) {
            val id = iter.next()
            // The first flag places a comma only between entries, so errors for a and b give [id:
            // a, error: x,id: b, error: y] with no trailing comma.
            if (!first) {
                sb.append(",")
            }
            sb.append(String.format("id: %s, error: %s", id, ItemErrors.get(id)))
            if (first) {
                first = false
            }
        }
        sb.append("]")
        return sb.toString()
    }
}
