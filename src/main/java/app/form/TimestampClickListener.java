/*
 * Handles the buttons of a TimestampPage, picked by mode: 0 stores the current time, 1 clears the
 * value, and any other mode opens a DatePickerDialog seeded from the stored value. Modes 0 and 1
 * update lastValue, the shown text and the changed flag at once. The date mode only primes the
 * page's date and time fields and leaves the rest to DateSetListener.
 */
package app.form;

import android.app.DatePickerDialog;
import android.view.View;

import java.util.Calendar;

public final class TimestampClickListener implements View.OnClickListener {
    public final TimestampPage page;

    public TimestampClickListener(TimestampPage page, int mode) {
        this.mode = mode;
        this.page = page;
    }

    public final int mode;

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0x00:  // instant capture
                TimestampPage tmpPage = TimestampClickListener.this.page;
                // Stored as epoch seconds, which the date path below multiplies back to
                // milliseconds.
                tmpPage.setLastValue(String.valueOf(System.currentTimeMillis() / 1000));
                TimestampClickListener.this.page.input.setText(TimestampClickListener.this.page.formatDisplay());
                TimestampClickListener.this.page.setChanged(true);
                return;

            case 0x01:  // clear
                tmpPage = TimestampClickListener.this.page;
                // An empty lastValue makes formatDisplay return "" and makes the date path start
                // from the current time.
                tmpPage.setLastValue("");
                TimestampClickListener.this.page.input.setText("");
                TimestampClickListener.this.page.setChanged(true);
                return;

            default:  // set date
                Calendar calendar = Calendar.getInstance();
                tmpPage = TimestampClickListener.this.page;
                long $ms;
                boolean $instant = false;

                // A stored value seeds the picker. If it is empty or not a number, the current
                // time is used and $instant stays false.
                if( tmpPage.lastValue != null && ! tmpPage.lastValue.isEmpty() ) {
                    try {
                        $ms = 1000L * Long.valueOf(tmpPage.lastValue);
                        $instant = true;

                    } catch (Exception error) {
                        $ms = (System.currentTimeMillis());
                    }
                }
                else {$ms = (System.currentTimeMillis());}

                calendar.setTimeInMillis($ms);
                final int YEAR = calendar.get(Calendar.YEAR);
                final int MONTH = calendar.get(Calendar.MONTH);  // 0-based!
                final int DAY = calendar.get(Calendar.DAY_OF_MONTH);
                // Update parameter date:
                TimestampClickListener.this.page.hour = calendar.get(Calendar.HOUR_OF_DAY);
                TimestampClickListener.this.page.minute = calendar.get(Calendar.MINUTE);
                // Hour and minute are always copied to the page, but day, month and year stay -1
                // unless a stored value was parsed.
                if($instant){
                    TimestampClickListener.this.page.day = DAY;
                    TimestampClickListener.this.page.month = MONTH;  // 0-based!
                    TimestampClickListener.this.page.year = YEAR;
                }
                else {
                    TimestampClickListener.this.page.day = -1;
                    TimestampClickListener.this.page.month = -1;  // 0-based!
                    TimestampClickListener.this.page.year = -1;
                }
                // The dialog opens on the seed date, with a DateSetListener given mode 1 and this
                // listener as its target.
                DatePickerDialog dia = new DatePickerDialog(TimestampClickListener.this.page.getHost().getHostContext(),
                        new DateSetListener(1, TimestampClickListener.this), YEAR, MONTH, DAY);
                dia.show();
        }
    }
}
