package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

/**
 * The filter of a patient's diary notes that the notes request carries: categories, status codes,
 * media types, tag ids, author ids, relevant notes only, and a date range in epoch milliseconds.
 */
class DiaryFilterDTO {
    var categories: MutableList<Int> = ArrayList()
    var status: MutableList<Int>? = ArrayList()
    var media: MutableList<Int>? = ArrayList()
    var tags: MutableList<Int>? = ArrayList()
    var authors: MutableList<String>? = ArrayList()
    var relevantsOnly: Boolean? = null
    var startDate: Long? = null
    var endDate: Long? = null

    fun initialize() {
        categories = ArrayList()
        status = ArrayList()
        media = ArrayList()
        tags = ArrayList()
        authors = ArrayList()
        relevantsOnly = null
        clearStarEndDateFilter()
    }

    fun haveDateRange(): Boolean = startDate != null && endDate != null

    fun getStarEndDateFilter(): Pair<Long, Long>? =
        if (haveDateRange()) Pair(startDate!!, endDate!!) else null

    fun setStarEndDateFilter(start: Long, end: Long) {
        startDate = start
        endDate = end
    }

    fun clearStarEndDateFilter() {
        startDate = null
        endDate = null
    }

    fun isEmpty(): Boolean {
        return categories.isEmpty() && status.isNullOrEmpty() && media.isNullOrEmpty() && tags.isNullOrEmpty()
                && authors.isNullOrEmpty() && relevantsOnly != true && !haveDateRange()
    }

    override fun toString(): String {
        return "categories:" + categories + ",status:" + (status ?: "null") + ",media:" + (media ?: "null") +
                ",tags:" + (tags ?: "null") + ",authors:" + (authors ?: "null") + ",relevantsOnly:" +
                (relevantsOnly ?: "null") + ",startDate:" + (startDate ?: "null") + ",endDate:" + (endDate ?: "null")
    }
}
