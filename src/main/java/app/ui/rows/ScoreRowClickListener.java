/*
 * Handles the buttons of a ScoreRow in text mode, and the action code selects the behaviour. 0
 * stores the current time in whole seconds and shows it through formatValue, and 1 clears the
 * value; both write the row's EditText and mark the row changed. 2 opens a date picker on the
 * stored date, and any other code, such as the action button's 3, shows an out-of-context toast.
 */
package app.ui.rows;

import com.dorsaza.app.digistatmobile.R;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import java.util.Calendar;

import app.archive.Logger2;
import app.form.DateSetListener;
import common.ToastUtils;

/**
 * Event handler for scoring
 */
public final class ScoreRowClickListener implements View.OnClickListener {

    /**
     * Row whose lastValue and input this listener updates. input must be the text-mode EditText,
     * because actions 0 and 1 cast it.
     */
    public final ScoreRow row;

    // special handler
    public final int action;

    public ScoreRowClickListener(@NonNull ScoreRow row, int action) {
        this.action = action;
        this.row = row;
    }

    @Override
    public void onClick(View view) {

        switch (action) {

            case 0: {
                // Integer division drops the milliseconds before storing, so a clock of 12,345 ms
                // stores "12".
                Logger2.verbose("f", "renderRow::vsDeviceRefresh: click");

                // set timestamp
                row.setLastValue(String.valueOf(System.currentTimeMillis() / 1000L));

                // update value on view
                EditText et0 = (EditText)row.input;
                et0.setText(row.formatValue());

                // update parent view
                row.setChanged(true);
                break;
            }

            case 1: {
                // Clears both the stored value and the shown text, and still marks the row
                // changed.
                Logger2.verbose("f", "renderRow::vsDeviceReset: click");

                // reset timestamp
                row.setLastValue("");

                // update value on view
                EditText et0 = (EditText) row.input;
                et0.setText("");

                // update parent view
                row.setChanged(true);
                break;
            }
            case 2: {
                Logger2.verbose("f", "renderRow::vsDeviceCalendar: click");

                // loads current date
                Calendar cal = Calendar.getInstance();

                // Unlike DateTimeClickListener, no picked fields are written on the row. A bad or
                // empty value, read as seconds otherwise, simply opens the picker on today.
                final String value = row.lastValue;
                long ms = System.currentTimeMillis();

                if ((value != null) && (value.isEmpty() == false)) {
                    try {
                        ms = Long.valueOf(value) * 1000L;
                    } catch (Exception e) {
                        // ignore, not a timestamp
                    }
                }

                cal.setTimeInMillis(ms);

                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                // The chosen date goes to a DateSetListener with code 2 and this listener.
                DatePickerDialog datePickerDialog = new DatePickerDialog(row.getItem().getHostContext(), new DateSetListener(2, this), year, month, day);

                datePickerDialog.show();
                break;
            }
            default: {
                // call default button
                ToastUtils.showToast(row.controller.getHostContext(), row.controller.getHostString(R.string.error_outofcontext));
                break;
            }
        } //switch
    }

} //end class
