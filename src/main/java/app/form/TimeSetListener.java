/*
 * Applies a time picked in a TimePickerDialog to a stored epoch-seconds timestamp, on a
 * TimestampPage in mode 0 or on a DateTimeRow in any other mode. The target is reached through the
 * DateSetListener's target. So listener must be a DateSetListener whose target is a
 * TimestampClickListener (mode 0) or a DateTimeClickListener (other modes), or the casts fail.
 */
package app.form;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

import app.ui.rows.DateTimeClickListener;
import app.ui.rows.DateTimeRow;

import java.util.Calendar;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final DatePickerDialog.OnDateSetListener listener;

    public TimeSetListener(DatePickerDialog.OnDateSetListener listener, int mode) {
        this.mode=mode;
        this.listener = listener;
    }

    public final int mode;

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        switch (mode) {
            case 0x00:
                Calendar cal = Calendar.getInstance();
                // The stored value is in seconds, so it is scaled to milliseconds for Calendar and
                // back afterwards. Only hour and minute change, so the seconds carry over:
                // 10:15:30 with 14:05 picked becomes 14:05:30 on the same day.
                cal.setTimeInMillis(1000L * ((TimestampClickListener) ((DateSetListener) listener).target).page.timestamp);
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);

                ((TimestampClickListener) ((DateSetListener) listener).target).page.timestamp = (cal.getTimeInMillis() / 1000);
                TimestampPage tmpPage = ((TimestampClickListener) ((DateSetListener) listener).target).page;
                // lastValue is set from the new timestamp before the field text is formatted,
                // because formatDisplay reads lastValue. The page is then marked as changed.
                tmpPage.setLastValue(String.valueOf(tmpPage.timestamp));
                ((TimestampClickListener) ((DateSetListener) listener).target).page.input
                        .setText(((TimestampClickListener) ((DateSetListener) listener).target).page.formatDisplay());
                ((TimestampClickListener) ((DateSetListener) listener).target).page.setChanged(true);
                break;

            default:
                Calendar cal2 = Calendar.getInstance();
                cal2.setTimeInMillis(1000L * ((DateTimeClickListener) ((DateSetListener) listener).target).row.pickedTime);
                cal2.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal2.set(Calendar.MINUTE, minute);

                ((DateTimeClickListener) ((DateSetListener) listener).target).row.pickedTime = (cal2.getTimeInMillis() / 1000);
                DateTimeRow tmpRow = ((DateTimeClickListener) ((DateSetListener) listener).target).row;
                // Same steps as mode 0, using the row's pickedTime and formatValue instead.
                tmpRow.setLastValue(String.valueOf(tmpRow.pickedTime));
                ((DateTimeClickListener) ((DateSetListener) listener).target).row.input
                        .setText(((DateTimeClickListener) ((DateSetListener) listener).target).row.formatValue());
                ((DateTimeClickListener) ((DateSetListener) listener).target).row.setChanged(true);
        }
    }
}
