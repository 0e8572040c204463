/*
 * Handles the date chosen in a date picker for five kinds of caller, chosen by mode, each with its
 * own target type. Every branch builds the picked day at 00:00 with Calendar, where month is
 * zero-based as DatePicker reports it. Modes 0 and 2 store that day as whole seconds in a field or
 * score row and mark it changed. Modes 1 and 3 store it and then open a time picker whose
 * TimeSetListener receives this listener. Any other mode sets the date on a location screen's
 * calendar and shows it.
 */
package app.form;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;

import app.ui.rows.DateTimeClickListener;
import app.ui.rows.DateTimeRow;
import app.ui.rows.ScoreRow;
import app.ui.rows.ScoreRowClickListener;
import app.ui.util2.DateUtils2;
import identity.ui.LocationSelectionFragment;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener {

    public final int mode;
    /**
     * Cast in onDateSet to the type its mode expects, so a mode paired with any other target type
     * fails with a ClassCastException.
     */
    public final Object target;

    public DateSetListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {

        switch (this.mode) {

            case 0:
                final Calendar c = Calendar.getInstance();
                // set(year, month, day, 0, 0) fixes only hour and minute; seconds keep the current
                // clock value, and dividing by 1000 drops the milliseconds.
                c.set(year, month, day, 0, 0);

                FieldClickListener listener = (FieldClickListener) this.target;
                listener.owner.setLastValue(String.valueOf(c.getTimeInMillis() / 1000));
                EditText editText = (EditText) listener.owner.input;
                // The field shows the formatted date from getDisplayValue rather than the raw
                // seconds string just stored.
                editText.setText(listener.owner.getDisplayValue());
                listener.owner.setChanged(true);
                break;

            case 1:
                Calendar timestampCalendar = Calendar.getInstance();
                timestampCalendar.set(year, month, day, 0, 0);

                TimestampClickListener timestampListener = (TimestampClickListener) this.target;
                long newValue = timestampCalendar.getTimeInMillis() / 1000;
                // The page's timestamp is updated before the check below, so isToday there tests
                // the newly picked date, not the old one.
                timestampListener.page.timestamp = newValue;
                int hour = 0;
                int minute = 0;
                TimestampPage owner = timestampListener.page;

                // The page's stored time is reused only when the same day is picked again and a
                // time was kept; -1 marks no stored hour or minute. For example, a stored 14:30
                // with the same day picked again opens the picker at 14:30, a different day that
                // is today opens it at the current time, and any other day opens it at 00:00.
                if (year == owner.year &&
                        month == owner.month &&
                        day == owner.day &&
                        owner.hour != -1 &&
                        owner.minute != -1) {
                    hour = owner.hour;
                    minute = owner.minute;
                } else if (DateUtils2.isToday(owner.timestamp)) {
                    timestampCalendar.setTimeInMillis(System.currentTimeMillis());
                    hour = timestampCalendar.get(Calendar.HOUR_OF_DAY);
                    minute = timestampCalendar.get(Calendar.MINUTE);
                }

                // The picker follows the device's 12 or 24 hour setting and hands the chosen time
                // to TimeSetListener mode 0 together with this listener, which still holds the
                // target.
                TimePickerDialog picker = new TimePickerDialog(
                        owner.getHost().getHostContext(),
                        new TimeSetListener(this, 0),
                        hour, minute, DateFormat.is24HourFormat(owner.getHost().getHostContext()));
                picker.show();
                break;

            case 2:
                final Calendar cal = Calendar.getInstance();
                cal.set(year, month, day, 0, 0);

                ScoreRowClickListener rowListener = (ScoreRowClickListener) this.target;
                rowListener.row.setLastValue(String.valueOf(cal.getTimeInMillis() / 1000));
                ScoreRow row = rowListener.row;
                editText = (EditText) row.input;
                // Score rows show the value through their own formatValue.
                editText.setText(row.formatValue());
                rowListener.row.setChanged(true);
                break;

            case 3:

                Calendar rowCalendar = Calendar.getInstance();
                rowCalendar.set(year, month, day, 0, 0);
                DateTimeClickListener dateTimeListener = (DateTimeClickListener) this.target;
                newValue = rowCalendar.getTimeInMillis() / 1000;
                // Stored before the same-day check, so isToday below reflects the picked date.
                dateTimeListener.row.pickedTime = newValue;
                // the time picker shows the stored time for the same date, the current time for today, else 00:00
                hour = 0;
                minute = 0;
                DateTimeRow dateTimeRow = dateTimeListener.row;

                if (year == dateTimeRow.pickedYear &&
                        month == dateTimeRow.pickedMonth &&
                        day == dateTimeRow.pickedDay &&
                        dateTimeRow.pickedHour != -1 &&
                        dateTimeRow.pickedMinute != -1) {
                    hour = dateTimeRow.pickedHour;
                    minute = dateTimeRow.pickedMinute;
                } else if (DateUtils2.isToday(dateTimeRow.pickedTime)) {
                    rowCalendar.setTimeInMillis(System.currentTimeMillis());
                    hour = rowCalendar.get(Calendar.HOUR_OF_DAY);
                    minute = rowCalendar.get(Calendar.MINUTE);
                }

                new TimePickerDialog(dateTimeRow.getItem().getHostContext(), new TimeSetListener(this, 1),
                        hour, minute, DateFormat.is24HourFormat(dateTimeRow.getItem().getHostContext())).show();
                break;

            default:

                // Any mode other than 0 to 3 expects the location screen as its target.
                LocationSelectionFragment frag = (LocationSelectionFragment) this.target;
                // The fragment's calendar hour and minute are reset to 00:00; only the date part
                // is shown.
                frag.calendar.set(year, month, day, 0, 0);
                java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());
                // Short date style in the default locale, so the order and separators follow the
                // device language.
                String dateString = dateFormat.format(frag.calendar.getTime());
                frag.statusView.setText(dateString);
                break;
        }
    }
}
