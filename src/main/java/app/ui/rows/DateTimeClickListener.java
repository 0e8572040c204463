/*
 * Handles the buttons of a date-time row, and the action code given at construction picks the
 * behaviour: 0 stamps the current time, 1 clears the value, 2 opens a date picker seeded from the
 * stored value, and any other code shows an out-of-context toast. The row's stored value is a
 * number of whole seconds, written through setLastValue and shown through the row's formatValue.
 * Both edit actions then mark the row changed. Before the picker opens, the seeded hour, minute
 * and date are stored on the row, and the picker's result goes to a DateSetListener built with
 * this listener.
 */
package app.ui.rows;

import com.dorsaza.app.digistatmobile.R;

import android.app.DatePickerDialog;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.Calendar;

import app.archive.Logger2;
import app.form.DateSetListener;
import common.ToastUtils;

/**
 * Event handler
 */
public final class DateTimeClickListener implements View.OnClickListener {

    /**
     * Row whose lastValue, input field and picked fields the actions read or write.
     */
    public final DateTimeRow row;

    // special handler
    public final int action;

    public DateTimeClickListener(@NonNull DateTimeRow row, int action) {
        this.action = action;
        this.row = row;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                // Integer division drops the milliseconds before storing, so a clock of 12,345 ms
                // becomes "12". The text is then rebuilt from that stored value, not from the
                // clock.
                Logger2.verbose("i", "renderRow::vsDeviceRefresh: click");

                // set timestamp
                row.setLastValue(String.valueOf(System.currentTimeMillis() / 1000L));

                // update value on view
                row.input.setText(row.formatValue());

                // update parent view
                row.setChanged(true);
                break;
            }

            case 1: {
                // Clears both the stored value and the shown text to empty strings, and still
                // marks the row changed, just like a refresh.
                Logger2.verbose("i", "renderRow::vsDeviceReset: click");

                // reset timestamp
                row.setLastValue("");

                // update value on view
                row.input.setText("");

                // update parent view
                row.setChanged(true);
                break;
            }
            case 2: {
                Logger2.verbose("i", "renderRow::vsDeviceCalendar: click");

                // loads current date
                Calendar cal = Calendar.getInstance();

                // The stored value is read as seconds and scaled to milliseconds for the Calendar,
                // so "90" gives 90,000 ms. An empty, null or non-numeric value keeps the current
                // time and leaves hasDate false.
                final String value = row.lastValue;
                boolean hasDate = false;
                long ms = System.currentTimeMillis();

                if ((value != null) && (value.isEmpty() == false)) {
                    try {
                        ms = Long.valueOf(value) * 1000L;
                        hasDate = true;
                    } catch (Exception e) {
                        // ignore, not a timestamp
                    }
                }

                cal.setTimeInMillis(ms);

                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                // The hour and minute come from the seeded time in every case, so a row without a
                // stored date gets the current clock time.
                row.pickedHour = cal.get(Calendar.HOUR_OF_DAY);
                row.pickedMinute = cal.get(Calendar.MINUTE);

                // -1 in the picked day, month and year records that the row had no stored date,
                // while the dialog itself still opens on today's date.
                if (hasDate) {
                    row.pickedDay = day;
                    row.pickedMonth = month;
                    row.pickedYear = year;
                } else {
                    row.pickedDay = -1;
                    row.pickedMonth = -1;
                    row.pickedYear = -1;
                }

                // The dialog runs on the host context of the row's item, and the month passed in
                // is Calendar's zero-based month.
                DatePickerDialog datePickerDialog = new DatePickerDialog(row.getItem().getHostContext(), new DateSetListener(3, this), year, month, day);

                datePickerDialog.show();
                break;
            }
            // Code 3, given to the action button in DateTimeRow.bind, lands here along with any
            // other unknown code.
            default: {
                // call default button
                ToastUtils.showToast(row.controller.getHostContext(), row.controller.getHostString(R.string.error_outofcontext));
                break;
            }
        } //switch
    }
} //end class
