/*
 * Shows one label and one of its data points in a title-less dialog with a transparent window
 * background. The constructor only stores and logs its inputs, and onCreate fills the views after
 * the layout is set. The title is the label text, and an alarm or normal description is chosen
 * from the data point's alarm flag. Below that come the timestamp as local date and time, the
 * point's value in bold followed by the label hint, and the label's own value.
 */
package app.online.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.savedstate.SavedStateHelpers
import app.collections.ViewUtils
import app.diary.model.TimedValue
import app.velrarel.LabelItem
import app.motion.MotionUtils
import app.ui.util2.DateUtils2
import app.util.ToastUtils
import com.dorsaza.app.digistatmobile.R
import java.util.Date

/**
 * Dialog showing an online Velrarel label with the value and time of one of its data points.
 */
class GridLabelDialog(activity: FragmentActivity, gridLabel: LabelItem, dataPoint: TimedValue, timestamp:Long, sequence: Int) : Dialog(activity) {

    /**
     * Runtime simple class name, used as the log tag.
     */
    val tag = javaClass.simpleName

    val gridLabel: LabelItem
    var dataPoint: TimedValue
    val timestamp:Long

    init {
        setCancelable(true)
        ownerActivity = activity
        this.gridLabel = gridLabel
        this.dataPoint = dataPoint
        this.timestamp = timestamp
        // The sequence argument is not kept; it appears only in this log message.
        SavedStateHelpers.logInfo("constructor: ts=%d#%d, gridLabel=%s, dataPoint=%s", 4, tag, arrayOf(timestamp, sequence, gridLabel, dataPoint))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_grid_label)

        try {
            // A failure is printed and ignored, so the dialog still opens with its default
            // background.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        findViewById<View>(R.id.action_close).setOnClickListener(ClickDispatcher(this, 1))

        // The format is the locale date pattern and the locale time pattern joined by one space.
        val dateTimeFmt = String.format(
            "%s %s",
            DateUtils2.getLocalDatePattern(context),
            DateUtils2.getLocalTimePattern(context)
        )
        val tzOffset = MotionUtils.getTimeZoneOffset(this.timestamp)


        findViewById<TextView?>(R.id.dialog_title)?.text = gridLabel.label
        val alarmResId = if(dataPoint.isAlarm) R.string.alarm_description else R.string.normal_description
        val alarmText = context.getString(alarmResId)
        findViewById<TextView?>(R.id.alarm_warning_text)?.let { ToastUtils.setHtml(it, alarmText) }
        findViewById<TextView?>(R.id.time_text)?.let {
            // The zone offset is added to the epoch milliseconds before formatting with formatUtc.
            val timeStr = DateUtils2.formatUtc( Date( this.timestamp+tzOffset), dateTimeFmt)
            ViewUtils.setFormattedText(arrayOf(timeStr), 1, "%s", it)
        }
        val dPt = dataPoint.value
        ToastUtils.setHtml(findViewById(R.id.value_unit_text),
                               String.format("<b>%s</b>   %s",dPt,gridLabel.hint))
        // This field shows the label's value, not the data point's value.
        findViewById<TextView?>(R.id.value_text)?.text = gridLabel.value

    }

}
