package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

/**
 * The summary of a patient's diary that a snapshot brings: the snapshot id, the categories, tags,
 * authors and chapters in use, the counts by status and media, the number of relevant notes, the
 * diary settings and whether custom notes show an anomaly.
 */
class DiaryMetadataDTO {
    @JvmField
    var snapshot: String? = null
    var categories: List<DiaryNoteCategoryDTO>? = null
    var tags: List<DiaryNoteTagDTO>? = null
    var authors: List<DiaryAuthorDTO>? = null
    var chapters: List<DiaryChapterDTO>? = null
    var status: DiaryStatusMetadataDTO? = null
    var media: DiaryMediaMetadataDTO? = null
    var relevants: Int? = null
    var config: DiaryMetaDataConfigDTO? = null
    var customNotesAnomaly: Boolean = false

    fun getSnapshot(): String? = snapshot

    override fun toString(): String {
        return "snapshot:" + (snapshot ?: "null") + ",categories:" + (categories ?: "null") +
                ",tags:" + (tags ?: "null") + ",authors:" + (authors ?: "null") + ",chapters:" +
                (chapters ?: "null") + ",status:[" + (status ?: "null") + "],media:[" + (media ?: "null") +
                "],relevants:" + (relevants ?: "null") + ",config:[" + (config ?: "null") +
                "],customNotesAnomaly:" + customNotesAnomaly
    }
}
