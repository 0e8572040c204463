/*
 * Applies a time chosen in a TimePickerDialog to a Calendar that already holds the date, then
 * compares the initial and new times as formatted strings at second resolution. Equal strings
 * count as a cancel and are only logged. For a non-zero index the time goes into a LongRef and is
 * rejected with a message when it is in the future; otherwise it becomes the note's creation time.
 * For index 0 it is clamped to minDate and now, then written into the NoteRenderer times, session,
 * schedule and note views. The picker's isPicking flag is cleared first and set again once the
 * time differs.
 */
package app.cynelio.listeners

import android.app.TimePickerDialog
import android.view.View
import android.widget.TimePicker
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.cynelio.domain.OrderDetailFragment
import app.cynelio.listeners2.TimeChangePolicy
import app.model.display.Order
import app.diary.ui.DiaryNoteFragment2
import app.ui.dispatch.TaskDispatcher
import app.ui.listeners.NoteDatePicker
import app.ui.util2.DateUtils2
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity
import kotlin.jvm.internal.Ref
import state.DashboardFilterList
import java.util.Calendar

/**
 * Handles a picked time for two kinds of target. Index 0 expects a DashboardFilterList context
 * built for a note renderer; any other index expects a TaskDispatcher context holding the note
 * fragment and the picked time. A mismatch fails the casts with ClassCastException.
 */
class TimePickerListener(val cal: Calendar, val target: Any, val context: Any, val index: Int): TimePickerDialog.OnTimeSetListener {
    /**
     * Both branches replace hour and minute and zero the seconds, but keep the milliseconds
     * already in cal. Epochs are divided by 1000 because formatEpoch takes seconds.
     */
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        when {
            index != 0 -> {
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, 0)
                val ctx = target as NoteDatePicker
                // For example, an initialTime of 10:15:00.500 and a pick of 10:15 format to the
                // same text, so the path is treated as cancel.
                val initialText = DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", ctx.initialTime / 1000L)
                val pickedText = DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", cal.timeInMillis / 1000L)
                ctx.isPicking = false
                if(initialText == pickedText){
                    SavedStateHelpers.logInfo("show::OnTimeSetListener: dates are equal! {%s / %s} *** cancel picker", 2, ctx.tag, arrayOf(initialText, pickedText))
                    ((context as TaskDispatcher).secondary as DiaryNoteFragment2).let {
                        Logger2.verbose(it.logTag, "DRDateTimePicker::onCancel")
                    }
                }
                else{
                    SavedStateHelpers.logInfo("show::OnTimeSetListener {%s / %s}", 2, ctx.tag, arrayOf(initialText, pickedText))
                    ((context as TaskDispatcher).secondary as DiaryNoteFragment2).let { actor ->
                        ctx.isPicking = true
                        (context.primary as Ref.LongRef).element = cal.timeInMillis
                        val picked = DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", cal.timeInMillis/ 1000L)
                        Logger2.verbose(actor.logTag, String.format("DRDateTimePicker::onComplete: picked=%s, isScheduleEdited=%s",  picked, true))

                        // Now is truncated to whole seconds. At 12:00:30.700 the bound is
                        // 12:00:30.000, so a pick of 12:00 passes and 12:01 shows the message.
                        if (cal.timeInMillis > DateUtils2.nowEpochSeconds() * 1000L) {
                            SavedStateHelpers.logInfo("showDatePicker: DEBUG: a=%d, b=%d", 2, actor.logTag, arrayOf(cal.timeInMillis, System.currentTimeMillis()))
                            actor.diaryActivity!!.connectionHelper.showMessage(actor.getString(2131952006), null)
                        } else {
                            cal.set(Calendar.SECOND, 0)
                            // With a null note, the creation time is skipped but the text, buttons
                            // and edited flag still update.
                            actor.note?.creationTime = cal.timeInMillis
                            actor.updateTimeText()
                            actor.updateValidationButtons()
                            actor.isNoteEdited = true
                        }
                    }
                }
            }
            else -> {
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, 0)
                val ctx = target as NoteDatePicker
                val initialText = DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", ctx.initialTime / 1000L)
                val pickedText = DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", cal.timeInMillis / 1000L)
                // Used only in the log line below.
                val minText = DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", ctx.minDate / 1000L)
                ctx.isPicking = false
                if(initialText == pickedText){
                    SavedStateHelpers.logInfo("show::OnTimeSetListener: dates are equal! {%s / %s} *** cancel picker", 2, ctx.tag, arrayOf(initialText, pickedText))
                    (context as DashboardFilterList).first.let {
                        SavedStateHelpers.logInfo("renderNoteTime::Picker::onCancel", 0, (it as NoteRenderer).TAG, arrayOf())
                    }
                }
                else {
                    // Clamping order: first raise to minDate, otherwise lower to now. For example,
                    // with minDate 09:00 a pick of 08:30 becomes 09:00; both clamps copy full
                    // milliseconds.
                    if (cal.timeInMillis < ctx.minDate){
                        SavedStateHelpers.logInfo("show::OnTimeSetListener selected a date earlier than the allowed one {%s / %s}", 2, ctx.tag, arrayOf(pickedText, minText))
                        cal.timeInMillis = ctx.minDate
                    }
                    else {
                        if (cal.timeInMillis > System.currentTimeMillis()) {
                            Logger2.verbose(ctx.tag, String.format("show::OnTimeSetListener selected future date"))
                            cal.timeInMillis = System.currentTimeMillis()
                        }
                    }

                    // pickedText here is the value from before any clamping.
                    SavedStateHelpers.logInfo("show::OnTimeSetListener {%s / %s}", 2, ctx.tag, arrayOf(initialText, pickedText))
                    (context as DashboardFilterList).let {
                        ctx.isPicking = true
                        (it.first as NoteRenderer).let { r->
                            r.executionTime = cal.timeInMillis
                            // Execution and start times both receive the same clamped instant.
                            r.startTime = cal.timeInMillis
                            SavedStateHelpers.logInfo("renderNoteTime::Picker::onComplete: picked=%s, isScheduleEdited=%s", 2, r.TAG, arrayOf(DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", r.executionTime / 1000L), true))

                            val orderData = (it.second as Order).details
                            val noteTimeOneCfg = orderData.getTimeChangeAllowed()
                            // Any policy other than ALWAYS marks note id 5 as edited, shows the
                            // execution note and hides the view in third. ALWAYS only hides the
                            // execution note.
                            if (noteTimeOneCfg != TimeChangePolicy.ALWAYS){
                                r.editedNoteIds.add(5)

                                r.viewExecutionNote?.visibility = View.VISIBLE

                                (it.third as View).visibility = View.GONE
                            }
                            else{
                                r.viewExecutionNote?.visibility = View.GONE
                            }

                            (context.fourth as BMActivity).let{y->
                                y.session.selectedTime = cal.timeInMillis / 1000L
                            }
                            // The schedule is written from cal after clamping; the session above
                            // stores the same instant in seconds.
                            r.writeScheduleTime(cal)

                            // notify the notes view and stop its time refresh timer
                            r.timer?.let { listener ->
                                val notesView = listener.target as OrderDetailFragment
                                val message = String.format("notesView:setOnPickedTimeListener::onComplete: isScheduleEdited=%s", true)
                                val tag = notesView.TAG2
                                Logger2.verbose(tag, message)
                                Logger2.verbose(tag, "DEBUG: stopping time refresh timer")
                                // A null actionTimeReceiver skips unregistering, leaving only the
                                // two log lines.
                                notesView.actionTimeReceiver?.unregisterReceiver(notesView.context)
                            }
                        }
                    }
                }
            }
        }
    }
}
