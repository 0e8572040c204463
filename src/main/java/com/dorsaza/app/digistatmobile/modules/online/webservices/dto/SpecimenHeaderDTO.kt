/*
 * Identifies a specimen by its id, code and text, with its collection time as a UTC string and an
 * index. toString prints each field, using "null" for unset ones.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class SpecimenHeaderDTO {

    var id: String? = null
    var specimenId: String? = null
    var text: String? = null
    var code: String? = null
    var collectionDateUTC: String? = null
    /**
     * Stays null until set; no default position is assigned.
     */
    var index: Int? = null

        override fun toString(): String {
        return "id:" + (id ?: "null") + ",specimenId:" + (specimenId ?: "null") + ",text:" + (text ?: "null") +
                ",code:" + (code ?: "null") + ",collectionDateUTC:"+ (collectionDateUTC ?: "null") +
                ",index:" + (index?.toString() ?: "null")
    }
}
