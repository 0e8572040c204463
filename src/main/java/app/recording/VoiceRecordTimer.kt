/*
 * Counts recording seconds and reports them to the recording UI for three kinds of target. The
 * timer runs for Long.MAX_VALUE milliseconds with a 1000 ms interval, so it ticks about once a
 * second and in practice never finishes on its own. onFinish therefore only runs when called
 * explicitly, as RecordTouchListener.handleStopRecording does after cancel(). mode chooses how
 * target is read: a RecordTouchListener pointing at a media row in mode 0, a VoiceRecordListener
 * in mode 1, and a RecordTouchListener pointing at an AudioRecordDialog otherwise.
 */
package app.recording

import android.os.CountDownTimer
import app.dataset.details.AudioRecordDialog
import app.form.TimeLabelRunnable
import app.form.VoiceRecordListener
import app.archive.Logger2
import app.ui.rows.MediaRowView
import app.ui.util.DispatchRunnable
import app.vitals.row.CallbackHandler
import com.dorsaza.app.digistatmobile.R
import java.util.Locale

class VoiceRecordTimer(val mode: Int, @JvmField val target: Any) :
    CountDownTimer(Long.MAX_VALUE, 1000L) {

    /**
     * Ticks so far, which equals the elapsed whole seconds; each branch increments it before use.
     */
    @JvmField var counter = 0

    /**
     * Used by the dialog path; mode 2 falls into the else branches.
     */
    constructor(listener: RecordTouchListener) : this(2, listener)

    override fun onTick(millisUntilFinished: Long) {
        when (mode) {
            0 -> {
                counter++
                val vSComposed = (target as RecordTouchListener).target as CallbackHandler
                Logger2.verbose("a", String.format(Locale.getDefault(), "onTimerTick: counter=%d", counter))
                // Minutes and seconds are each padded to at least two digits: a counter of 125
                // gives 02:05, and 6000 gives 100:00.
                val strTime = String.format(Locale.getDefault(), "%02d", counter / 60) + ":" + String.format(Locale.getDefault(), "%02d", counter % 60)
                val mediaView = vSComposed.owner as MediaRowView
                mediaView.setUnit(String.format(mediaView.controller.getHostContext().getString(R.string.voice_record_duration), strTime))
            }
            1 -> {
                counter++
                val it = (target as VoiceRecordListener).page
                // The label update is posted to the UI thread and skipped when no host activity is
                // available.
                if (it.host.getHostActivity() != null) {
                    it.host.getHostActivity().runOnUiThread(TimeLabelRunnable(this, 0))
                }
            }
            else -> {
                counter++
                val strTime = String.format("%s:%s",
                    String.format(Locale.getDefault(), "%02d", counter / 60),
                    String.format(Locale.getDefault(), "%02d", counter % 60))
                val queryView = (target as RecordTouchListener).target as AudioRecordDialog
                Logger2.verbose("p", String.format(Locale.getDefault(), "onTimerTick: counter=%d", counter))
                queryView.currentDurationText.text = strTime
                // The dialog's playbackPosition advances by one per tick, alongside the displayed
                // time.
                queryView.playbackPosition += 1
            }
        }
    }

    override fun onFinish() {
        when (mode) {
            0 -> {
                val vSComposed = (target as RecordTouchListener).target as CallbackHandler
                Logger2.debug("a", "onTimerFinish")
                val mediaView = vSComposed.owner as MediaRowView
                if (mediaView.controller.getHostActivity() != null) {
                    // The finish action is posted to the UI thread only when the row's controller
                    // still has a host activity.
                    mediaView.controller.getHostActivity().runOnUiThread(DispatchRunnable(18, vSComposed))
                }
            }
            1 -> {
                val voiceView = (target as VoiceRecordListener).page
                if (voiceView.host.getHostActivity() != null) {
                    voiceView.host.getHostActivity().runOnUiThread(TimeLabelRunnable(this, 1))
                }
            }
            else -> {
                val queryView = (target as RecordTouchListener).target
                // In dialog mode finishing only logs.
                Logger2.debug("p", "onTimerFinish")
            }
        }
    }
}
