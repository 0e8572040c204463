/*
 * Holds a chapter's Start and End as epoch milliseconds and derives whole-day bounds from them in
 * the device's default time zone.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

import java.util.Calendar

class DiaryChapterDTO {
    var Start: Long = 0
    var End: Long = 0

    /**
     * Start truncated to local midnight, e.g. 14:30:12.500 becomes 00:00:00.000 of the same day.
     */
    val startOfDay: Long
        get() {
            val date = Calendar.getInstance()
            date.timeInMillis = Start
            date[Calendar.HOUR_OF_DAY] = 0
            date[Calendar.MINUTE] = 0
            date[Calendar.SECOND] = 0
            date[Calendar.MILLISECOND] = 0
            return date.timeInMillis
        }
    /**
     * End moved to 23:59:59 with millisecond 0, so times in the final 999 ms of that day lie after
     * this bound.
     */
    val endOfDay: Long
        get() {
            val date = Calendar.getInstance()
            date.timeInMillis = End
            date[Calendar.HOUR_OF_DAY] = 23
            date[Calendar.MINUTE] = 59
            date[Calendar.SECOND] = 59
            date[Calendar.MILLISECOND] = 0
            return date.timeInMillis
        }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Start:").append(Start).append(",End:").append(End)
        return sb.toString()
    }
}
