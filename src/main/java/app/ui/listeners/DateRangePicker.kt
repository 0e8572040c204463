package app.ui.listeners

import androidx.fragment.app.FragmentActivity
import app.archive.Logger2
import app.callbacks3.ClickAction
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.dorsaza.app.digistatmobile.modules.diary.utils.DRDateRangeValidator
import settings.QuareriaSettings

/**
 * Shows a date range picker limited by the stored date ranges.
 */
class DateRangePicker {
    @JvmField
    val logTag: String = DateRangePicker::class.java.simpleName

    /**
     * True from the start of show until the cancel, negative or positive listener runs or an
     * exception is caught. While it is set, further show calls return without opening a picker and
     * without calling the action.
     */
    @JvmField
    var loading: Boolean = false

    /**
     * Date ranges handed to the [DRDateRangeValidator].
     */
    val ranges = arrayListOf<Pair<Long, Long>>()

    /**
     * Bounds the calendar from the earliest start to the end of the range that starts last. When
     * ranges is empty, no start, end or validator is set and every date is selectable.
     */
    private fun buildConstraints(): CalendarConstraints.Builder {
        val builder = CalendarConstraints.Builder()

        if (ranges.isNotEmpty()) {
            // The sort reorders the public ranges list in place, so callers see it ordered by
            // start afterwards.
            if (ranges.size > 1) {
                // sort ranges by start
                ranges.sortWith { o1: Pair<Long, Long>, o2: Pair<Long, Long> ->
                    o1
                        .first
                        .compareTo(
                            o2
                                .first
                        )
                }
            }

            // use first start as first selectable date
            val start = ranges.first().first
            // use last end as last selectable date
            val end = ranges.last().second

            builder.setStart(start)
            builder.setEnd(end)

            val validator = DRDateRangeValidator(start, end)
            // init wrapped ranges
            with(validator.ranges) {
                // Clearing first ensures the validator holds exactly this picker's ranges and
                // nothing from an earlier build.
                clear()
                addAll(ranges)

                // keep the validator ranges sorted
                if (this.size > 1) {
                    sortWith { o1: Pair<Long, Long>, o2: Pair<Long, Long> ->
                        o1
                            .first
                            .compareTo(
                                o2
                                    .first
                            )
                    }
                }
            }

            builder.setValidator(validator)
        }

        return builder
    }

    /**
     * Show the date range picker.
     *
     * @param activity Parent activity
     * @param pair Date range (since and until) to be used as initial pre-selection
     * @param action [ClickAction] to be executed on dialog closing
     */
    fun show(
        activity: FragmentActivity,
        pair: Pair<Long, Long>?,
        action: ClickAction
    ) {
        try {
            // A second tap while a picker is open is dropped here, so the action receives only one
            // callback per opened picker.
            if (loading) {
                // avoid to open multiple times
                Logger2.verbose(
                    logTag,
                    "picker is loading"
                )
                return
            } else {
                loading = true
            }

            val builder = MaterialDatePicker.Builder.dateRangePicker()

            // prepare builder
            with(builder) {
                setTitleText("")

                if (!QuareriaSettings.getInstance(activity.applicationContext).duhTheme) {
                    setTheme(2132017480)
                } else {
                    setTheme(2132017483)
                }

                // custom dates validator
                setCalendarConstraints(buildConstraints().build())

                // set initial pre-selection, if present
                if (pair != null) {
                    // The material builder takes androidx.core.util.Pair, so the Kotlin Pair is
                    // converted field by field.
                    setSelection(androidx.core.util.Pair(pair.first, pair.second))
                }
            }

            // create instance
            val picker = builder.build()

            // register cancel listener
            picker.addOnCancelListener {
                loading = false

                action.onNoSelection()
            }

            // register negative button listener
            picker.addOnNegativeButtonClickListener {
                loading = false

                action.onNoSelection()
            }

            // register confirmation listener
            picker.addOnPositiveButtonClickListener { selection ->
                loading = false

                // The selection is the picker's start/end pair as chosen by the user.
                action.onSelection(selection)
            }

            // actual show dialog
            picker.show(activity.supportFragmentManager, logTag)
        } catch (ex: Exception) {
            // The flag is reset and onNoSelection is called so the caller still gets a callback
            // and the next show is not blocked.
            androidx.savedstate.SavedStateHelpers.logWarn(
                "show: ERR: %s",
                1,
                logTag,
                arrayOf<Any?>(ex.message)
            )

            loading = false

            // will report no dates selected
            action.onNoSelection()
        }
    }
}
