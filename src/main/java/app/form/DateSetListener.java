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

/**
 * One date-picker callback for several callers. mode decides how target is cast, so a mismatched
 * pair throws ClassCastException.
 */
public final class DateSetListener implements DatePickerDialog.OnDateSetListener {

    public final int mode;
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
                // The month arrives zero-based from the picker, as Calendar.set expects; the
                // result is stored in seconds.
                c.set(year, month, day, 0, 0);

                FieldClickListener listener = (FieldClickListener) this.target;
                listener.owner.setLastValue(String.valueOf(c.getTimeInMillis() / 1000));
                EditText editText = (EditText) listener.owner.input;
                editText.setText(listener.owner.getDisplayValue());
                listener.owner.setChanged(true);
                break;

            case 1:
                Calendar c1 = Calendar.getInstance();
                c1.set(year, month, day, 0, 0);

                TimestampClickListener listener1 = (TimestampClickListener) this.target;
                long newValue = c1.getTimeInMillis() / 1000;
                // Set before the isToday check below, so that check sees the newly picked date.
                listener1.page.timestamp = newValue;
                int hour = 0;
                int minute = 0;
                TimestampPage owner = listener1.page;

                // Same prefill rule as mode 3: the stored time if the same date was picked again
                // and its hour and minute are not -1, the current time for today, else 00:00.
                if (year == owner.year &&
                        month == owner.month &&
                        day == owner.day &&
                        owner.hour != -1 &&
                        owner.minute != -1) {
                    hour = owner.hour;
                    minute = owner.minute;
                } else if (DateUtils2.isToday(owner.timestamp)) {
                    c1.setTimeInMillis(System.currentTimeMillis());
                    hour = c1.get(Calendar.HOUR_OF_DAY);
                    minute = c1.get(Calendar.MINUTE);
                }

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
                // row.input must be an EditText.
                editText = (EditText) row.input;
                editText.setText(row.formatValue());
                rowListener.row.setChanged(true);
                break;

            case 3:

                Calendar c1_ = Calendar.getInstance();
                c1_.set(year, month, day, 0, 0);
                DateTimeClickListener listener2 = (DateTimeClickListener) this.target;
                newValue = c1_.getTimeInMillis() / 1000;
                // Set before isToday reads it below.
                listener2.row.pickedTime = newValue;
                // the time picker shows the stored time for the same date, the current time for today, else 00:00
                hour = 0;
                minute = 0;
                DateTimeRow owner1 = listener2.row;

                if (year == owner1.pickedYear &&
                        month == owner1.pickedMonth &&
                        day == owner1.pickedDay &&
                        owner1.pickedHour != -1 &&
                        owner1.pickedMinute != -1) {
                    hour = owner1.pickedHour;
                    minute = owner1.pickedMinute;
                } else if (DateUtils2.isToday(owner1.pickedTime)) {
                    c1_.setTimeInMillis(System.currentTimeMillis());
                    hour = c1_.get(Calendar.HOUR_OF_DAY);
                    minute = c1_.get(Calendar.MINUTE);
                }

                new TimePickerDialog(owner1.getItem().getHostContext(), new TimeSetListener(this, 1),
                        hour, minute, DateFormat.is24HourFormat(owner1.getItem().getHostContext())).show();
                break;

            default:

                LocationSelectionFragment frag = (LocationSelectionFragment) this.target;
                frag.calendar.set(year, month, day, 0, 0);
                // Short date in the device locale; frag.calendar keeps the picked day with hour
                // and minute set to zero.
                java.text.DateFormat df1 = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());
                String dateString = df1.format(frag.calendar.getTime());
                frag.statusView.setText(dateString);
                break;
        }
    }
}
