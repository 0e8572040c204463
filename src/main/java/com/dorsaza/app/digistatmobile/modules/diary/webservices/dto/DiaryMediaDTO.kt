package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

/**
 * One attachment of a diary note as the web service sends it: its id, file name and extension,
 * and its media type code.
 */
class DiaryMediaDTO(
    var id: String? = null,
    var name: String? = null,
    var ext: String? = null,
    var type: Int? = null
) {
    val fileNameWithExtension: String
        get() = if (ext.isNullOrEmpty()) (name ?: "") else String.format("%s.%s", name ?: "", ext)

    fun getID(): String? = id

    override fun toString(): String {
        return "id:" + (id ?: "null") + ",name:" + (name ?: "null") + ",ext:" + (ext ?: "null") +
                ",type:" + (type ?: "null")
    }
}
