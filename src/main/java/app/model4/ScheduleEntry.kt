/*
 * Describes one scheduled dataset entry and turns its fields into a localized status line.
 * expireTimestamp, in epoch seconds, is the last entry time plus the duration. isEnabled and
 * isExpired are built on the disabled, paused and expired flags. getNextScheduleInfo combines all
 * of these with Android string resources and DateUtils2 formatting, so it needs a Context. Entries
 * with free timing report their last entry instead of a due time.
 */
package app.model4

import android.content.Context
import com.dorsaza.app.digistatmobile.R
import app.archive.Logger2
import app.ui.util2.DateUtils2
import types.DatasetType
import types.TimingType
import util.ToastUtils
import vitals.VitalsDateFormats

class ScheduleEntry {
    var id: String? = null
    var name: String? = null
    var label: String? = null
    var durationMinutes: Int? = null
    var isVisible: Boolean? = null
    var isDisabled: Boolean? = null
    var isPaused: Boolean? = null
    var type: DatasetType? = null
    var count: Int? = null
    var lastEntryUtc: String? = null
    var expiredFlag: Boolean? = null
    var hasAlert: Boolean? = null
    var note: String? = null

    var timing: TimingType = TimingType.UNKNOWN

    val expireTimestamp: Long
        get() {
            var seconds: Long
            // Without a last entry time the result is 0.
            if (!lastEntryUtc.isNullOrEmpty() && ((lastEntryUtc?.length ?: 0) > 0)) {
                try {
                    // Worked example: durationMinutes 30 and a last entry parsed to 1,000,000
                    // seconds give 1,800 + 1,000,000 = 1,001,800; a null duration adds nothing.
                    seconds = ((durationMinutes ?: 0) * 60).toLong()
                    val dateFormat = VitalsDateFormats.isoDateTimeFormat
                    val secondsUTC = ToastUtils.parseUtcDate(lastEntryUtc!!).time / 1000
                    // A parsed time at or before the epoch gives 0, and a parse exception is
                    // printed and also ends in 0.
                    if (secondsUTC > 0) {
                        seconds += secondsUTC
                        return seconds
                    }
                    Logger2.warn("i", "getExpireTimestamp: WARN: invalid LastEntryUTC!")
                    return 0L
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return 0L
        }

    val isEnabled: Boolean
        get() {
            return (isDisabled ?: false) || (isPaused ?: false)
        }

    val isExpired: Boolean
        get() {
            // Needs both isEnabled and expiredFlag; a null expiredFlag counts as false.
            return this.isEnabled && (expiredFlag ?: false)
        }

    // Whether any entries have been counted
    fun hasHistory(): Boolean {
        // A null count is treated as zero.
        return (count ?: 0) > 0
    }

    fun getNextScheduleInfo(context: Context): String {
        // Free timing shows the count and the last entry time instead of a due time; an empty
        // lastEntryUtc, or one that fails to parse, shows "--" in place of the date.
        if (timing == TimingType.FREE) {
            if (this.hasHistory()) {
                val lastTimestamp = lastEntryUtc.orEmpty()
                if (lastTimestamp.isEmpty()) {
                    return String.format(context.getString(R.string.last_entry_nan), count, "--")
                } else {
                    try {
                        val dateFormat = VitalsDateFormats.isoDateTimeFormat
                        val secondsUTC = ToastUtils.parseUtcDate(lastEntryUtc!!).time / 1000
                        val lastEntryDateTime = DateUtils2.formatDateTime(
                            context, secondsUTC
                        )
                        return String.format(
                            context.getString(R.string.last_entry_nan),
                            count,
                            lastEntryDateTime
                        )
                    } catch (e: Exception) {
                        androidx.savedstate.SavedStateHelpers.logWarn(
                            "getNextScheduleInfo: WARN: invalid LastEntryUTC: %s , expected format yyyy-MM-ddTHH:mm:ss.SSSZ",
                            1,
                            "i",
                            arrayOf<Any?>(lastTimestamp)
                        )
                        return String.format(
                            context.getString(R.string.last_entry_nan),
                            count,
                            "--"
                        )
                    }
                }
            } else {
                // With no counted entries the last entry time is not consulted.
                return context.getString(R.string.no_last_entry)
            }
        } else {
            val expireTimeDisplay: String
            // A due time today shows only the clock time; otherwise both time and date are shown,
            // or the never-taken text when there is no last entry.
            if (DateUtils2.isToday(this.expireTimestamp)) {
                expireTimeDisplay = DateUtils2.formatTime(context, this.expireTimestamp)
            } else {
                expireTimeDisplay =
                    if (this.lastEntryUtc.isNullOrEmpty()) {
                        context.getString(R.string.never_taken)
                    } else {
                        DateUtils2.formatTime(context, this.expireTimestamp) + " " + DateUtils2.formatDate(context, this.expireTimestamp)
                    }
            }

            var timeValue = this.durationMinutes ?: 0
            var timeLabel: String

            // Durations in whole hours from two hours up are shown in hours: 180 becomes 3 hours,
            // while 60 and 90 stay in minutes.
            if (timeValue >= 120 && timeValue % 60 == 0) {
                timeValue /= 60
                timeLabel = context.getString(R.string.hours)
            } else {
                timeLabel = context.getString(R.string.minutes)
            }

            if (isEnabled) {
                var output = String.format(context.getString(R.string.schedule_entry_before_expire), ("" + timeValue)
                    , timeLabel, context.getString(if (this.isExpired) R.string.expired else R.string.every),
                    expireTimeDisplay)
                // Without a last entry, the never-taken template replaces the one built above and
                // uses the same arguments.
                if (this.lastEntryUtc.isNullOrEmpty()) {
                    output = String.format(context.getString(R.string.schedule_entry_before_expire_never_taken), timeValue.toString() + "", timeLabel
                    , context.getString(if (this.isExpired) R.string.expired else R.string.every), expireTimeDisplay)
                }
                // A variable schedule with no counted entries ignores both templates and returns
                // only the capitalized due word followed by the never-taken text.
                if (this.timing == TimingType.VARIABLE && !this.hasHistory()) {
                    val selfDue =
                        context.getString(if (this.isExpired) R.string.expired else R.string.every)
                    return String.format("%s %s", ToastUtils.capitalize(selfDue), context.getString(R.string.never_taken))
                }
                return output
            } else {
                // Otherwise the disabled template shows the count and the date of expireTimestamp.
                return String.format(context.getString(R.string.schedule_entry_disabled_expire), count, DateUtils2.formatDate(context, this.expireTimestamp))
            }
        }
    }

    override fun toString(): String {
        // The name shown falls back from label to name to an empty string, and isScore is true
        // only for DatasetType.SCORE.
        val displayName = this.label ?: this.name ?: ""

        val displayType = type === DatasetType.SCORE
        val displayEnabled = isEnabled
        val displayExpired = this.isExpired
        val displayHasHistory = this.hasHistory()

        val description = String.format("{id: %s, name: %s, isScore: %s, isEnabled: %s, isExpired: %s, hasHistory: %s; timing: %s}", id, displayName, displayType, displayEnabled, displayExpired, displayHasHistory, timing)
        return description
    }
}
