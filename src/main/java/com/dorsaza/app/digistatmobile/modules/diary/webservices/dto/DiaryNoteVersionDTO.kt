/*
 * Holds one saved version of a note with the same content fields as DiaryNoteDTO, but without ID,
 * creation time, relevance or deletion data. toString writes the fields in a fixed order. It
 * prints null for unset scalars and puts square brackets around nested objects and lists.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiaryNoteVersionDTO {
    var Text: String? = null
    var Signature: String? = null
    var Status: Int? = null
    var Type: Int? = null
    var Category: DiaryNoteCategoryDTO? = null
    var Author: DiaryAuthorDTO? = null
    var Subject: DiarySubjectDTO? = null
    var Link: String? = null
    var Media: List<DiaryMediaDTO>? = null
    var Tags: List<DiaryNoteTagDTO>? = null
    var ClinicalTimestamp: Long? = null
    var EditedTimestamp: Long? = null

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Text:")
        sb.append(Text ?: "null")
        sb.append(",Signature:")
        sb.append(Signature ?: "null")
        sb.append(",Status:")
        sb.append(Status ?: "null")
        sb.append(",Type:")
        sb.append(Type ?: "null")
        sb.append(",Category:[")
        sb.append(Category?.toString() ?: "null")
        sb.append("],Author:[")
        sb.append(Author?.toString() ?: "null")
        sb.append("],Subject:[")
        sb.append(Subject?.toString() ?: "null")
        sb.append("],Link:")
        sb.append(Link ?: "null")
        sb.append(",Media:[")
        // Every media item and tag is followed by a comma, so one tag gives Tags:[x,]. A null list
        // gives Tags:[].
        Media?.forEach {
            sb.append(it.toString())
            sb.append(",")
        }
        sb.append("],Tags:[")
        Tags?.forEach {
            sb.append(it.toString())
            sb.append(",")
        }
        sb.append("],ClinicalTimestamp:")
        sb.append(ClinicalTimestamp ?: "null")
        sb.append(",EditedTimestamp:")
        sb.append(EditedTimestamp ?: "null")
        return sb.toString()
    }
}
