/*
 * Click handler for the three buttons of a date field page: mode 0 stores the current time, mode 1
 * clears the value, and any other mode opens a date picker whose result comes back through
 * DateSetListener mode 0. Values are kept as seconds since the epoch in the page's lastValue.
 * Every change also updates the shown text and marks the page changed.
 */
package app.form;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.EditText;

import java.util.Calendar;

public final class FieldClickListener implements View.OnClickListener {

    public final int mode;
    public final ValuePage owner;

    public FieldClickListener(ValuePage owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {

        switch (this.mode) {

            case 0:
                // Milliseconds divided by 1000 give whole seconds, the same unit DateSetListener
                // stores.
                String newValue = String.valueOf(System.currentTimeMillis() / 1000);
                this.owner.setLastValue(newValue);
                EditText editText = (EditText) this.owner.input;
                editText.setText(this.owner.getDisplayValue());
                this.owner.setChanged(true);
                break;

            case 1:
                this.owner.setLastValue("");
                editText = (EditText) this.owner.input;
                editText.setText("");
                this.owner.setChanged(true);
                break;

            default:

                final Calendar calendar = Calendar.getInstance();
                long timestamp = System.currentTimeMillis();
                // A stored value in seconds becomes the picker's start date, e.g. "90" becomes
                // 90000 ms; an empty, null or unparsable value leaves the picker on the current
                // day.
                String value = this.owner.lastValue;
                if (value != null && !value.isEmpty()) {
                    try {
                        timestamp = Long.valueOf(value) * 1000;
                    } catch (Exception ex) {

                    }
                }
                calendar.setTimeInMillis(timestamp);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog picker = new DatePickerDialog(
                        this.owner.getHost().getHostContext(),
                        new DateSetListener(0, this),
                        year, month, day
                );

                picker.show();
                break;
        }
    }


}
