package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

/**
 * How many pictures, recordings and documents a patient's diary holds.
 */
class DiaryMediaMetadataDTO(var images: Int? = null, var audio: Int? = null, var pdf: Int? = null) {

    fun hasAnyMedia(): Boolean = (images ?: 0) > 0 || (audio ?: 0) > 0 || (pdf ?: 0) > 0

    override fun toString(): String {
        return "images:" + (images ?: "null") + ",audio:" + (audio ?: "null") + ",pdf:" + (pdf ?: "null")
    }
}
