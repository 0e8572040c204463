package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

/**
 * The diary's settings for one patient as the web service sends them: how many minutes a note's
 * entry time may differ from its writing before it counts as late, how many minutes a note stays
 * editable (0 for no limit), whether the patient's diary is locked, and whether several filters
 * may be on at once.
 */
class DiaryMetaDataConfigDTO(
    var entryTimeToleranceMin: Int? = null,
    var editLimitMin: Int? = null,
    var locked: Boolean? = null,
    var multiFilterEnabled: Boolean = false
) {
    override fun toString(): String {
        return "entryTimeToleranceMin:" + (entryTimeToleranceMin ?: "null") +
                ",editLimitMin:" + (editLimitMin ?: "null") + ",locked:" + (locked ?: "null")
    }
}
