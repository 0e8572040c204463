/*
 * Shows a dialog for picking a chart time range, listing the given minutes first and then three
 * ranges at two, four and six hours past the next full hour. formatTime builds each label, and
 * onCreate builds the list and wires up the screen. Item clicks go to a DispatchListener that
 * holds this dialog, and the cancel icon uses a ClickHandler that also holds it.
 */
package alarms

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.adapters.domain.TextAdapter
import bindings.DialogBinding
import app.cynelio.domain.ClickHandler
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.alarmstatistics.ASActivity
import app.chart.DispatchListener
import app.archive.Logger2
import app.collections.ViewUtils

/**
 * The TimeRangeDialog.
 */
class TimeRangeDialog(val activity: ASActivity, val minutes: Int) : Dialog(activity) {
    /**
     * Log tag, taken from the class name.
     */
    private val tag = TimeRangeDialog::class.java.simpleName
    /**
     * Set only in onCreate, as are the adapter and layout manager below; reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var timeRangesRecyclerView: RecyclerView
    private lateinit var timeRangeAdapter: TextAdapter
    private lateinit var layoutManager: LinearLayoutManager
    var binding: DialogBinding? = null

    /**
     * Example: 90 gives hours 1 and minutesLeft 30, so "1.5" plus the hour text; 120 gives "2"
     * hours; 100 gives "100" minutes.
     */
    private fun formatTime(value: Int): String {
        // full and half hours are shown in hours, everything else in minutes

        val hourText = activity.getString(R.string.main_activity_hour)
        val minuteText = activity.getString(R.string.main_activity_minute)

        var time: String

        // Zero and negative values skip the hour logic and always fall to minutes.
        if (value > 0) {
            val hours = value / 60

            time = if (hours > 0) {
                val minutesLeft = value % 60
                // The sum is a Float, so 2 hours plus 30/60f prints as "2.5".
                if (minutesLeft == 30) {
                    // prefer 1.5h instead of 90min or 1h 30min
                    "${hours + (minutesLeft/60f)} $hourText"

                } else if (minutesLeft == 0) {
                    // full hours
                    "$hours $hourText"

                } else {
                    // minutes
                    "$value $minuteText"
                }
            } else {
                // minutes
                "$value $minuteText"
            }

        } else {
            time = "$value $minuteText"
        }

        Logger2.verbose(tag, String.format("getFormattedValue: value=%d, ret=%s", value, time))

        return time
    }


    /**
     * On create.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_time_range)

        Logger2.debug(tag, String.format("onCreate"))

        try {
            // Clears the default window background so that only the dialog layout shows.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // The first entry is the current range, unrounded, e.g. 90 minutes.
        val list = ArrayList<MinuteLabel>()
        val entry = MinuteLabel()
        entry.minutes = minutes

        val text = formatTime(minutes)
        entry.text = text
        list.add(entry)

        var startTime = minutes

        // Rounds up to the next full hour unless already on one, e.g. 90 becomes 120, so the later
        // entries are 240, 360 and 480; 120 stays 120 and gives 240, 360 and 480 too.
        if (startTime % 60 != 0) {
            startTime = (minutes / 60) * 60 + 60
        }

        // add full hours
        var myEntry = MinuteLabel()
        myEntry.minutes = startTime + 60 * 2
        myEntry.text = formatTime(myEntry.minutes)
        list.add(myEntry)

        myEntry = MinuteLabel()
        myEntry.minutes = startTime + 60 * 4
        myEntry.text = formatTime(myEntry.minutes)
        list.add(myEntry)

        myEntry = MinuteLabel()
        myEntry.minutes = startTime + 60 * 6
        myEntry.text = formatTime(myEntry.minutes)
        list.add(myEntry)

        SavedStateHelpers.logInfo("generateTimeEntries: minutes=%d, entries=%s", 2, tag, arrayOf<Any>(minutes, list))

        timeRangesRecyclerView = findViewById(R.id.time_range_dialog_recyclerview)
        timeRangeAdapter = TextAdapter(list)
        // Item clicks are sent through a DispatchListener that holds this dialog.
        timeRangeAdapter.listener = DispatchListener(7, this)
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        timeRangesRecyclerView.layoutManager = layoutManager
        ViewUtils.setupRecyclerView(timeRangesRecyclerView)

        timeRangesRecyclerView.setHasFixedSize(false)
        timeRangesRecyclerView.adapter = timeRangeAdapter

        val dividerItemDecoration = DividerItemDecoration(timeRangesRecyclerView.context, layoutManager.orientation)
        val drawable = ResourcesCompat.getDrawable(context.resources, R.drawable.divider, null)
        // The !! throws NullPointerException if the divider drawable cannot be loaded.
        dividerItemDecoration.setDrawable(drawable!!)
        timeRangesRecyclerView.addItemDecoration(dividerItemDecoration)

        // cancel button
        findViewById<AppCompatImageView>(R.id.dialog_str_listener_dialog_cancel).setOnClickListener(ClickHandler(20, this))
    }

}
