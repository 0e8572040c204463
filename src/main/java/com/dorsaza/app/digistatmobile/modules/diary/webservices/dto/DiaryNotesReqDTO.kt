/*
 * Request for one page of diary notes, combining a filter, a free-text search, and the paging
 * values Page and PageSize, which stay null when unset. toString brackets the filter and the
 * search.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiaryNotesReqDTO {
    var Filter: DiaryFilterDTO? = null
    var Search: DiarySearchDTO? = null
    var Page: Int? = null
    var PageSize: Int? = null
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Filter:[")
        sb.append(Filter?.toString() ?: "null")
        sb.append("],Name:[")
        sb.append(Search?.toString() ?: "null")
        sb.append("],Page:")
        sb.append(Page ?: "null")
        sb.append(",PageSize:")
        sb.append(PageSize ?: "null")
        return sb.toString()
    }
}
