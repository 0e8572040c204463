/*
 * Routes spinner selections from several screens, using type to decide which class target is cast
 * to. Type 0 stores a last-scan data range string. Types 1 and 2 set an operator on a dialog.
 * Types 3, 4, 5 and any other value set a time window in hours, move the start date that many
 * hours before the end date, refresh the range text and refetch patient data. onNothingSelected
 * only logs, using the same type-to-target mapping, so a type that does not match the target's
 * class throws ClassCastException in either method.
 */
package identity.ui

import android.content.SharedPreferences
import android.view.View
import android.view.View.OnCreateContextMenuListener
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import app.alarm.rule.JoinOperator
import app.archive.Logger2
import app.zentalin.ui.DeviceMonitorDialog
import app.zentalin.ui.OperatorChoiceDialog
import app.online.ui.LaboratoryPageFragment
import app.online.ui.MicrobiologyFragment
import app.online.ui.OnlineWidgetsFragment
import app.online.ui.OnlineWidgetsFragment2
import app.util.MultiHandler
import com.dorsaza.app.digistatmobile.R
import java.util.Calendar
import java.util.Date

/** Spinner selection handler shared by several screens; [type] selects the screen. */
class ItemSelectListener(val target: OnCreateContextMenuListener, val type: Int) :
    OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (this.type) {
            0 -> {
                Logger2.verbose("d", "onItemSelected: #$position")
                val fragment: LocationSelectionFragment = this.target as LocationSelectionFragment
                // For example, position 2 reads ranges[1], and position 0 clears the value to an
                // empty string.
                if (position > 0) {
                    // The first spinner entry is an empty choice, so the array is shifted by one
                    val ranges: Array<String> = fragment.resources.getStringArray(R.array.last_scan_data_range)
                    fragment.lastScanData = ranges[position - 1]
                } else {
                    fragment.lastScanData = ""
                }
            }

            1 -> {
                val dialog: DeviceMonitorDialog = this.target as DeviceMonitorDialog
                Logger2.verbose(dialog.logTag, "setupSpinnerIntervals::onItemSelected: #$position")
                // The spinner position is passed unchanged to MultiHandler.formulaOperatorFromInt.
                dialog.operator = MultiHandler.formulaOperatorFromInt(position)
            }

            2 -> {
                val dialog: OperatorChoiceDialog = this.target as OperatorChoiceDialog
                Logger2.verbose(dialog.logTag, "setupSpinnerIntervals::onItemSelected: #$position")
                // Only positions 0 and 1 are distinguished; any other position falls back to AND.
                when (position) {
                    0 -> dialog.operator = JoinOperator.AND
                    1 -> dialog.operator = JoinOperator.OR
                    else -> dialog.operator = JoinOperator.AND
                }
            }

            3 -> {
                val fragment: OnlineWidgetsFragment2 = this.target as OnlineWidgetsFragment2
                Logger2.verbose(fragment.logTag, "mTimeIntervalsSpinnerComponent::onItemSelected: #$position")
                val hours: IntArray = fragment.resources.getIntArray(R.array.timeIntervalHours)
                // The array is indexed by position directly, so the spinner entries must line up
                // one-to-one with timeIntervalHours. A position past its end throws
                // ArrayIndexOutOfBoundsException.
                fragment.timeInterval = hours[position]
                val endDate: Date = fragment.endDate
                val calendar: Calendar = fragment.calendar
                calendar.time = endDate
                fragment.endDate = calendar.time
                // Start date lies the selected number of hours before the end date
                calendar.add(11, fragment.timeInterval * -1)
                // Calendar.add rolls over days as needed. For example, an end of 10:00 with an
                // interval of 24 gives a start of 10:00 on the previous day.
                fragment.startDate = calendar.time
                fragment.updateTimeRangeInfo()
                fragment.fetchPatientData()
            }

            4 -> {
                val fragment: LaboratoryPageFragment = this.target as LaboratoryPageFragment
                Logger2.verbose(fragment.logTag, "mTimeIntervalsSpinnerComponent::onItemSelected: #$position")
                // Single entry, defaulting to 14, so position 0 is the only index this array
                // holds.
                val ranges: IntArray = intArrayOf(14)
                // If olActivity, olModule or localSettings is null, the default of 14 is kept.
                // Otherwise the stored value is read from the SharedPreferences held in
                // localSettings.target.
                fragment.olActivity?.olModule?.localSettings?.let {
                    ranges[0] = (
                            it.target as SharedPreferences
                            ).getInt("LaboratoryDataTimeRange", 14)
                }
                // The stored range is multiplied by 24 to get hours
                ranges[0] = ranges[0] * 24
                // With the default of 14, this gives 336 hours, so the start date becomes 336
                // hours before the end date.
                fragment.timeRangeHours = ranges[position]
                val endDate: Date = fragment.endDate
                val calendar: Calendar = fragment.calendar
                calendar.time = endDate
                fragment.endDate = calendar.time
                calendar.add(11, fragment.timeRangeHours * -1)
                fragment.startDate = calendar.time
                fragment.updateTimeRangeInfo()
                fragment.fetchPatientData()
            }

            5 -> {
                val fragment: MicrobiologyFragment = this.target as MicrobiologyFragment
                Logger2.verbose(fragment.logTag, "mTimeIntervalsSpinnerComponent::onItemSelected: #$position")
                val ranges: IntArray = intArrayOf(14)
                // Same lookup as on the laboratory screen, but it reads the
                // MicrobiologyDataTimeRange key, again falling back to 14 when any link in the
                // chain is null.
                fragment.olActivity?.olModule?.localSettings?.let {
                    ranges[0] = (
                            it.target as SharedPreferences
                            ).getInt("MicrobiologyDataTimeRange", 14)
                }
                // The stored range is multiplied by 24 to get hours
                ranges[0] = ranges[0] * 24
                // The hour count goes into timeRangeHours, as on the laboratory screen.
                fragment.timeRangeHours = ranges[position]
                val endDate: Date = fragment.endDate
                val calendar: Calendar = fragment.calendar
                calendar.time = endDate
                fragment.endDate = calendar.time
                calendar.add(11, fragment.timeRangeHours * -1)
                fragment.startDate = calendar.time
                fragment.updateTimeRangeInfo()
                fragment.fetchPatientData()
            }

            else -> {
                // Handles type 6 and every other value not matched above.
                val fragment: OnlineWidgetsFragment = this.target as OnlineWidgetsFragment
                Logger2.verbose(
                    fragment.logTag, "mTimeIntervalsSpinnerComponent::onItemSelected: #$position"
                )
                val hours: IntArray = fragment.resources.getIntArray(R.array.timeIntervalHours)
                fragment.timeInterval = hours[position]
                // Called after timeInterval is updated, so it sees the newly selected interval.
                fragment.setChartAxisX_LabelCount()
                val endDate: Date = fragment.toDate
                val calendar: Calendar = fragment.calendar
                calendar.time = endDate
                fragment.toDate = calendar.time
                calendar.add(11, fragment.timeInterval * -1)
                fragment.fromDate = calendar.time
                // Here the end and start dates are the toDate and fromDate fields; the sliding
                // indicator is hidden before the new data is fetched.
                fragment.updateTimerangeInfo()
                fragment.widgetsAdapter.hideSlidingIndicator()
                fragment.fetchPatientData()
            }
        }
    }

    /**
     * Only logs, so the previously selected values and dates stay in effect.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        when (this.type) {
            0 -> Logger2.verbose("d", "onNothingSelected")
            1 -> Logger2.verbose((this.target as DeviceMonitorDialog).logTag, "setupSpinnerIntervals::onNothingSelected")
            2 -> Logger2.verbose((this.target as OperatorChoiceDialog).logTag, "setupSpinnerIntervals::onNothingSelected")
            3 -> Logger2.verbose(
                (this.target as OnlineWidgetsFragment2).logTag, "mTimeIntervalsSpinnerComponent::onNothingSelected"
            )

            4 -> Logger2.verbose(
                (this.target as LaboratoryPageFragment).logTag, "mTimeIntervalsSpinnerComponent::onNothingSelected"
            )

            5 -> Logger2.verbose(
                (this.target as MicrobiologyFragment).logTag, "mTimeIntervalsSpinnerComponent::onNothingSelected"
            )

            else -> Logger2.verbose(
                (this.target as OnlineWidgetsFragment).logTag, "mTimeIntervalsSpinnerComponent::onNothingSelected"
            )
        }
    }
}
