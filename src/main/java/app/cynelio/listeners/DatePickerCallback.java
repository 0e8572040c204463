/*
 * Completes the date step of a date-then-time selection. The picked year, month and day are
 * written into the shared Calendar with seconds zeroed, the moment is logged, and a
 * TimePickerDialog is opened whose TimePickerListener receives that same Calendar and target. The
 * time step therefore keeps editing the instance filled here, and the finished value reaches the
 * caller only through TimePickerListener. The two branches differ only in the listener type and
 * mode number (0 or 1) given to TimePickerListener, and in whether the activity is cast to
 * BMActivity.
 */
package app.cynelio.listeners;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.DatePicker;

import app.archive.Logger2;
import app.ui.dispatch.TaskDispatcher;
import app.ui.listeners.NoteDatePicker;
import app.ui.util2.DateUtils2;
import androidx.savedstate.SavedStateHelpers;

import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity;

import java.util.Arrays;
import java.util.Calendar;

import state.DashboardFilterList;

/**
 * Finishes a date choice by writing it into the shared calendar and then opening a time picker.
 * Kind 0 needs a NoteDatePicker target, a DashboardFilterList listener and a BMActivity. Any
 * other kind needs a NoteDatePicker target and a TaskDispatcher listener. A mismatch throws
 * ClassCastException.
 */
public final class DatePickerCallback implements DatePickerDialog.OnDateSetListener {
    /**
     * Selects the branch in onDateSet: 0 takes the first case, and every other value takes the
     * default case.
     */
    public final int kind;
    /**
     * Held by reference and changed in place by onDateSet, then passed on to TimePickerListener,
     * so every holder of this instance sees the picked date.
     */
    public final Calendar calendar;
    public final Object target;
    public final Activity activity;
    public final Object listener;

    public DatePickerCallback(Calendar calendar, Object target, Activity activity, Object listener, int kind) {
        this.kind = kind;
        this.calendar = calendar;
        this.target = target;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Object selectedDate = this.target;
        Calendar calendar = this.calendar;
        Object alarmItem = this.listener;

        // DatePicker delivers the month zero-based, as Calendar.MONTH expects, so it is stored
        // without adjustment; hour, minute and milliseconds keep whatever the calendar held
        // before.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.SECOND, 0);

        switch (kind) {
            case 0: {
                NoteDatePicker picker = (NoteDatePicker) selectedDate;
                // Milliseconds are truncated to whole seconds for the log, e.g. 1700000000999 ms
                // becomes 1700000000.
                long epochSeconds = calendar.getTimeInMillis() / 1000L;
                SavedStateHelpers.logDebug(
                        "show: OnDateSetListener: %s",
                        2,
                        picker.getTag(),
                        new Object[]{
                                DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", epochSeconds),
                                picker.data
                        }
                );

                // Preselect the current time only when today was picked
                int hour = 0;
                int minute = 0;
                // Only the day-of-year numbers are compared, and the preselected hour and minute
                // are those already in calendar; otherwise the dialog opens at 0:00.
                if (calendar.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);
                }

                // With an empty argument array, String.format returns the literal text unchanged.
                Logger2.debug(picker.getTag(), String.format("show: openTime", Arrays.copyOf(new Object[0], 0)));

                // Mode 0 pairs the DashboardFilterList listener with the same calendar and picker,
                // so the time chosen next completes this date.
                TimePickerListener onTimeSetListener =
                        new TimePickerListener(calendar, picker, (DashboardFilterList) alarmItem, 0);
                // An activity that is not a BMActivity throws ClassCastException here; the dialog
                // follows the device's 24-hour setting.
                BMActivity bmActivity = (BMActivity) this.activity;
                TimePickerDialog timeDialog = new TimePickerDialog(
                        bmActivity,
                        onTimeSetListener,
                        hour,
                        minute,
                        DateFormat.is24HourFormat(bmActivity)
                );
                timeDialog.show();
                return;
            }
            default: {
                long epochSeconds = calendar.getTimeInMillis() / 1000L;
                SavedStateHelpers.logDebug(
                        "show: OnDateSetListener: %s",
                        2,
                        ((NoteDatePicker) selectedDate).getTag(),
                        new Object[]{
                                DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", epochSeconds),
                                ((NoteDatePicker) selectedDate).data
                        }
                );

                // Preselect the current time only when today was picked
                int hour = 0;
                int minute = 0;
                if (calendar.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);
                }

                Logger2.debug(((NoteDatePicker) selectedDate).getTag(), String.format("show: openTime", Arrays.copyOf(new Object[0], 0)));

                // Mode 1 hands the TaskDispatcher listener to TimePickerListener along with the
                // shared calendar.
                TimePickerListener onTimeSetListener =
                        new TimePickerListener(calendar, (NoteDatePicker) selectedDate, (TaskDispatcher) alarmItem, 1);
                // Unlike kind 0, the activity is used as a plain Activity, so no cast can fail at
                // this point.
                TimePickerDialog timeDialog = new TimePickerDialog(
                        this.activity,
                        onTimeSetListener,
                        hour,
                        minute,
                        DateFormat.is24HourFormat(this.activity)
                );
                timeDialog.show();
                return;
            }
        }
    }
}
