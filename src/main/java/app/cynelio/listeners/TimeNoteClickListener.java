/*
 * Runs one of two click actions for note and time rows; the mode is set by which constructor was
 * used. Mode 0 opens a date picker seeded from the renderer's start time. That picker is bounded
 * below by the order's start and above by the current time, and its DatePickerCallback carries the
 * renderer's date-time picker and a DashboardFilterList result callback. Mode 1 marks a note as
 * edited, removes it from the renderer, swaps which of two views is shown and clicks the one now
 * visible.
 */
package app.cynelio.listeners;

import android.app.DatePickerDialog;
import android.view.View;

import app.archive.Logger2;
import app.cynelio.domain.EventDispatcher;
import app.model.Note;
import app.model.display.Order;
import app.ui.listeners.NoteDatePicker;
import app.ui.util2.DateUtils2;

import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity;

import java.util.Calendar;

import state.DashboardFilterList;

public final class TimeNoteClickListener implements View.OnClickListener {
    /**
     * Set to 0 by the activity/order constructor and to 1 by the note constructor. The two Object
     * fields below hold different types in each mode and are cast back in onClick.
     */
    public final int switching_field;
    public final Object val$event;
    public final NoteRenderer val$picker;
    public final View val$timeTextView;
    public final Object val$viewTime;

    /**
     * Stores the activity in val$viewTime and the order in val$event.
     */
    public TimeNoteClickListener(NoteRenderer noteRenderer, BMActivity bMActivity, Order order, View view) {
        this.switching_field = 0;
        this.val$picker = noteRenderer;
        this.val$viewTime = bMActivity;
        this.val$event = order;
        this.val$timeTextView = view;
    }

    /**
     * Stores the note in val$viewTime and the second view in val$event. The first view,
     * val$timeTextView, is the one later shown and clicked.
     */
    public TimeNoteClickListener(NoteRenderer noteRenderer, Note note, View view, View view2) {
        this.switching_field = 1;
        this.val$picker = noteRenderer;
        this.val$viewTime = note;
        this.val$timeTextView = view;
        this.val$event = view2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        Object event = this.val$event;
        Object viewTime = this.val$viewTime;
        switch (this.switching_field) {
            case 0: {
                NoteRenderer noteRenderer = this.val$picker;
                String tag = noteRenderer.TAG;
                long selectedTime = noteRenderer.startTime;
                long millisPerSecond = 1000;
                androidx.savedstate.SavedStateHelpers.logInfo("onClick: viewTimeChange: %s", 1, tag,
                        new Object[]{DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", selectedTime / millisPerSecond)});
                EventDispatcher eventDispatcher = noteRenderer.dialogHelper;
                if (eventDispatcher != null) {
                    eventDispatcher.onItemClick("TIME_CHANGE");
                }
                // startTime is in milliseconds, while the order start is in seconds and is scaled
                // by 1000 below; an order start of 1,500 gives a minimum date of 1,500,000 ms.
                long time = noteRenderer.startTime;
                Order order = (Order) event;
                long startTime = order.getStartTime();
                BMActivity activity = (BMActivity) viewTime;
                // Created before the activity check, so it exists even when no dialog is shown.
                DashboardFilterList dashboardFilterList =
                        new DashboardFilterList(noteRenderer, order, this.val$timeTextView, activity, 5);
                NoteDatePicker picker = noteRenderer.dateTimePicker;
                String pickerTag = picker.logTag;
                // With no activity the click only logs a warning, and the picker fields keep their
                // earlier values.
                if (activity == null) {
                    androidx.savedstate.SavedStateHelpers.logWarn("show: WARN: activity is null!", 0, pickerTag, new Object[0]);
                } else {
                    Calendar openCalendar = Calendar.getInstance();
                    openCalendar.setTimeInMillis(time);
                    // Zeroing the second field truncates to the minute but leaves the millisecond
                    // field as it was, so 12:34:56.789 becomes 12:34:00.789.
                    openCalendar.set(Calendar.SECOND, 0);
                    picker.openDate = openCalendar.getTimeInMillis();
                    // the formatter works on seconds, not milliseconds
                    long seconds = time / millisPerSecond;
                    Logger2.verbose(pickerTag, String.format("init: time=%d - %s",
                            seconds, DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", seconds)));
                    Calendar initCalendar = Calendar.getInstance();
                    initCalendar.setTimeInMillis(time);
                    picker.year = initCalendar.get(Calendar.YEAR);
                    // MONTH is zero-based, which is why the log line below adds 1 for display.
                    picker.month = initCalendar.get(Calendar.MONTH);
                    picker.day = initCalendar.get(Calendar.DAY_OF_MONTH);
                    picker.hour = initCalendar.get(Calendar.HOUR_OF_DAY);
                    picker.minute = initCalendar.get(Calendar.MINUTE);
                    picker.minDate = startTime * millisPerSecond;
                    Logger2.verbose(pickerTag, String.format("init: {%s}",
                            String.format("%d-%d-%d %d:%d:00", picker.year, picker.month + 1,
                                    picker.day, picker.hour, picker.minute)));
                    // A second copy of the start time with seconds zeroed, handed to the callback
                    // together with the picker, the activity and the result callback.
                    Calendar selectedCalendar = Calendar.getInstance();
                    selectedCalendar.setTimeInMillis(time);
                    selectedCalendar.set(Calendar.SECOND, 0);
                    Logger2.debug(pickerTag, String.format("show: openDate: %s",
                            DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", picker.openDate / millisPerSecond)));
                    DatePickerDialog dialog = new DatePickerDialog(activity,
                            new DatePickerCallback(selectedCalendar, picker, activity, dashboardFilterList, 0),
                            picker.year, picker.month, picker.day);
                    // An order start of zero or less leaves the picker without a lower bound.
                    if (startTime > 0L) {
                        dialog.getDatePicker().setMinDate(picker.minDate);
                    }
                    // Caps selection at the current moment, so future dates cannot be picked.
                    dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                    dialog.show();
                }
                return;
            }
            default: {
                NoteRenderer noteRenderer = this.val$picker;
                Note note = (Note) viewTime;
                androidx.savedstate.SavedStateHelpers.logInfo("onClick: viewChangedNote: %s", 1, noteRenderer.TAG, new Object[]{note});
                noteRenderer.editedNoteIds.add(note.id);
                noteRenderer.removeNote(note.id);
                View view = this.val$timeTextView;
                view.setVisibility(0);
                ((View) event).setVisibility(8);
                // Clicks the view just made VISIBLE, after the other view was set to GONE, so that
                // view's own listener runs at once.
                view.performClick();
                return;
            }
        }
    }
}
