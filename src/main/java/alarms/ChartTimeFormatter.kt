package alarms

import formatter.ValueFormatter
import app.archive.Logger2

/**
 * Formats chart axis values as the time passed, in minutes or hours.
 */
class ChartTimeFormatter(private val appearance: DisplaySettings, private val chartMinutesDisplayed: Int) : ValueFormatter() {
    private val tag = ChartTimeFormatter::class.java.simpleName

    /**
     * Returns the label for the given chart value.
     *
     * @param value the chart value
     * @return the time label
     */
    override fun getFormattedValue(value: Float): String {
        // Axis values count minutes from the left edge, so this gives minutes before the right
        // edge, e.g. 180 displayed and value 150 give -30.
        var timePassed = value.toInt() - chartMinutesDisplayed

        // Values right of the chart end are clamped to zero.
        if (timePassed > 0) {
            timePassed = 0
        }

        // Values left of the chart start are clamped to the full range, keeping the result within
        // [-chartMinutesDisplayed, 0].
        if (timePassed < -chartMinutesDisplayed) {
            timePassed = -chartMinutesDisplayed
        }
        val formattedValue: String = when {
            timePassed == 0 -> {
                appearance.timeLabels[2]
            }
            chartMinutesDisplayed >= 120 || -timePassed / 60 > 0 -> {
                // long range or at least one hour passed: time in hours or minutes
                when {
                    -timePassed % 60 == 30 -> {
                        // half hours (e.g. -1.5h)
                        (timePassed / 60f).toString() + appearance.timeLabels[0]
                    }
                    // Integer division truncates toward zero, so -59 / 60 is 0 and anything under
                    // an hour shows in minutes, e.g. -45 on a 180-minute chart.
                    kotlin.math.abs(timePassed / 60) > 0 -> when {
                        timePassed % 60 == 0 -> {
                            // full hours (e.g. -2h)
                            (timePassed / 60).toString() + appearance.timeLabels[0]
                        }
                        else -> {
                            // other times in minutes (e.g. -140min)
                            timePassed.toString() + appearance.timeLabels[1]
                        }
                    }
                    else -> {
                        // time in minutes (eg. 32 minutes)
                        timePassed.toString() + appearance.timeLabels[1]
                    }
                }
            }
            else -> {
                // short range: time in minutes
                timePassed.toString() + appearance.timeLabels[1]
            }
        }

        Logger2.verbose(tag, java.lang.String.format("getFormattedValue: maxTime(chartMinutesDisplayed)=%d, value=%.2f, timePassed=%d, ret=%s", chartMinutesDisplayed, value, timePassed, formattedValue))

        return formattedValue
    }
}
