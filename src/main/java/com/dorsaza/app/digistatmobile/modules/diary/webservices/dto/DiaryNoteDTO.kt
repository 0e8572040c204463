/*
 * Holds one diary note as a mutable bean whose properties all default to null, nesting category,
 * author, subject, media, tag and deletion objects. toString renders it as one debug line of
 * label:value pairs in a fixed order. It prints the literal null for any unset scalar and wraps
 * nested objects and lists in square brackets.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiaryNoteDTO {
    var ID: Int? = null
    var Status: Int? = null
    var Signature: String? = null
    var Category: DiaryNoteCategoryDTO? = null
    var Author: DiaryAuthorDTO? = null
    var Subject: DiarySubjectDTO? = null
    var Link: String? = null
    var Media: List<DiaryMediaDTO>? = null
    var Tags: List<DiaryNoteTagDTO>? = null
    var Relevant: Boolean? = null
    var CreationTimestamp: Long? = null
    var ClinicalTimestamp: Long? = null
    var EditedTimestamp: Long? = null
    var DeletedInfo: DiaryNoteDeleteInfoDTO? = null
    var Type: Int? = null
    var Text: String? = null
    /**
     * Not written by toString, so it never appears in the debug text.
     */
    var IsReadOnly: Boolean? = null

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("ID:")
        sb.append(ID ?: "null")
        sb.append(",Status:")
        sb.append(Status ?: "null")
        sb.append(",Signature:")
        sb.append(Signature ?: "null")
        sb.append(",Category:[")
        sb.append(Category?.toString() ?: "null")
        sb.append("],Author:[")
        sb.append(Author?.toString() ?: "null")
        sb.append("],Subject:[")
        sb.append(Subject?.toString() ?: "null")
        sb.append("],Link:")
        sb.append(Link ?: "null")
        sb.append(",Media:[")
        // Each element is followed by a comma, so two media items give [a,b,]. A null or empty
        // list gives [].
        Media?.forEach {
            sb.append(it.toString())
            sb.append(",")
        }
        sb.append("],Tags:[")
        Tags?.forEach {
            sb.append(it.toString())
            sb.append(",")
        }
        sb.append("],Relevant:")
        sb.append(Relevant ?: "null")
        sb.append(",CreationTimestamp:")
        sb.append(CreationTimestamp ?: "null")
        sb.append(",ClinicalTimestamp:")
        sb.append(ClinicalTimestamp ?: "null")
        sb.append(",EditedTimestamp:")
        sb.append(EditedTimestamp ?: "null")
        sb.append(",DeletedInfo:")
        // Appended through its own toString with no surrounding brackets, unlike Category, Author
        // and Subject.
        sb.append(DeletedInfo ?: "null")
        sb.append(",Type:")
        sb.append(Type ?: "null")
        sb.append(",Text:")
        sb.append(Text ?: "null")
        return sb.toString()
    }
}
