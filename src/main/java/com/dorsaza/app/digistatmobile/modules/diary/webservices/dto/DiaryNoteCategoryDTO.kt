package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

/**
 * The category of a diary note: its id, its place in the list, its name and its colour.
 */
class DiaryNoteCategoryDTO(
    var id: Int? = null,
    var index: Int? = null,
    var name: String? = null,
    var color: String? = null
) {
    fun getID(): Int? = id

    override fun toString(): String {
        return "id:" + (id ?: "null") + ",index:" + (index ?: "null") + ",name:" + (name ?: "null") +
                ",color:" + (color ?: "null")
    }
}
