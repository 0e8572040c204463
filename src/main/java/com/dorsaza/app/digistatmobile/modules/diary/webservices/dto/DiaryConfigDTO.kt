/*
 * Holds the diary's configuration: signature, clinical entry time limit, draft default, editor and
 * font settings, categories, tags and upload limit. The nullable fields are read through helpers
 * that turn null into a default, and isEmpty decides whether any content-bearing setting was
 * supplied.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

import app.ui.util2.DateUtils2

class DiaryConfigDTO {
    var Signature: String? = null
    var EntryClinicalTimeLimit: Long? = null
    var ShowSignatureField = false
    var DraftByDefault: Boolean? = false
    var RichTextEditorConfig = 0
    var Categories: List<DiaryCategoryDTO>? = null
    var Tags: List<DiaryNoteTagDTO>? = null
    var FontSizePt = 0
    var FontFamily: String? = null
    var UploadLimitMB: Long? = null

    /**
     * A missing limit reads as 0.
     */
    fun getUploadLimitMBOrZero(): Long {
        return if (UploadLimitMB == null) {
            0L
        } else UploadLimitMB!!
    }

    /**
     * Both null and false give false, so only an explicit true enables draft mode.
     */
    fun isDraftByDefault(): Boolean {
        return if (DraftByDefault != null && DraftByDefault!!) {
            true
        } else false
    }

    /**
     * Counts as non-empty only with non-empty categories, non-empty tags, a non-empty signature or
     * a positive time limit; flags, fonts, editor config and upload limit are ignored, so a config
     * holding only FontSizePt 12 is still empty.
     */
    fun isEmpty(): Boolean {
        return if (Categories != null && !Categories!!.isEmpty() ||
            Tags != null && !Tags!!.isEmpty() ||
            Signature != null && Signature!!.isNotEmpty() ||
            EntryClinicalTimeLimit != null && EntryClinicalTimeLimit!! > 0) {
            false
        } else true
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb
            .append("Signature:")
            .append(Signature ?: "null")
            .append(",EntryClinicalTimeLimit:")
            .append(if (EntryClinicalTimeLimit != null) DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", (EntryClinicalTimeLimit!! / 1000)) else "null")
            .append(",ShowSignatureField:")
            .append(ShowSignatureField)
            .append(",DraftByDefault:")
            .append(DraftByDefault ?: "null")
            .append(",RichTextEditorConfig:")
            .append(RichTextEditorConfig)
            .append(",FontSizePt:")
            .append(FontSizePt)
            .append(",FontFamily:")
            .append(if (FontFamily != null) FontFamily else "null")
            .append(",Categories:[")
        if (Categories != null) {
            for (category in Categories!!) {
                sb.append(category.toString()).append(",")
            }
        }
        // Tags are printed under the label "Phrases".
        sb.append("],Phrases:[")
        if (Tags != null) {
            for (tag in Tags!!) {
                sb.append(tag.toString()).append(",")
            }
        }
        sb.append("]")
        return sb.toString()
    }
}
