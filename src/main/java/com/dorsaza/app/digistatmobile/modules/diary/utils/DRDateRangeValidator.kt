/*
 * Date validator for a Material date picker. It accepts a date only when it lies strictly between
 * the start and end millis. If any pairs were added to the public ranges list, the date must also
 * fall inside at least one of them, bounds included.
 */
package com.dorsaza.app.digistatmobile.modules.diary.utils

import android.os.Parcelable

import android.os.Parcel
import app.ui.listeners.DateRangeValidatorCreator
import com.google.android.material.datepicker.CalendarConstraints

class DRDateRangeValidator(start: Long, end: Long) :
    CalendarConstraints.DateValidator {
    private val startMillis: Long = start
    private val endMillis: Long = end

    val ranges: ArrayList<Pair<Long, Long>> = ArrayList()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    override fun isValid(date: Long): Boolean {

        var isValid = false

        // Example: with start 10, end 20 and ranges [(12,14)], 13 passes, 15 fails the ranges and
        // 10 fails the exclusive outer bounds. With no ranges, 11 passes.
        if (date > startMillis && date < endMillis) {


            if (ranges.isEmpty()) {
                isValid = true
            } else {
                for (range in ranges) {
                    if (!isValid && date >= range.first && date <= range.second) {
                        isValid = true
                    }
                }
            }
        }

        return isValid
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<DRDateRangeValidator> = DateRangeValidatorCreator()
    }
}
