/*
 * Holds one page of short dataset records with their paging flags and counts. Every field is
 * nullable, so a value absent from the response stays null. toString writes the fields in a fixed
 * order and prints null for any unset value.
 */
package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class ShortActualDatasetPagedListDTO {
    var HasNextPage: Boolean? = null
    var HasPreviousPage: Boolean? = null
    var IsFirstPage: Boolean? = null
    var IsLastPage: Boolean? = null
    var Items: List<ShortActualDatasetDTO>? = null
    var PagesCount: Int? = null
    var PageNumber: Int? = null
    var PageSize: Int? = null
    var TotalItemsCount: Int? = null

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("HasNextPage:").append(HasNextPage ?: "null").append(",HasPreviousPage:")
            .append(HasPreviousPage ?: "null").append(",IsFirstPage:").append(IsFirstPage ?: "null")
            .append(",IsLastPage:").append(IsLastPage ?: "null").append(",Items:[")

        // Each item is followed by a comma, so two items give "a,b," before the closing bracket. A
        // null Items and an empty Items both print as [].
        Items?.forEach { item ->
            sb.append(item.toString()).append(",")
        }

        sb.append("],PagesCount:").append(PagesCount ?: "null").append(",PageNumber:")
            .append(PageNumber ?: "null").append(",PageSize:").append(PageSize ?: "null")
            .append(",TotalItemsCount:").append(TotalItemsCount ?: "null")

        return sb.toString()
    }
}
