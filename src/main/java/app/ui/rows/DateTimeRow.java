/*
 * Renders a row that holds a date and time as a stored number and lets the user change it only
 * through buttons, because the text field is disabled. bind inflates the row layout into the
 * fragment's container and wires the refresh, reset and calendar buttons to DateTimeClickListener
 * actions 0 to 2 and the action button to code 3. It then shows the current value. formatValue
 * turns lastValue into display text, leaving out the date line when the time is today; the click
 * listener calls it after each change. The picked fields are filled by the click listener before
 * it opens the date picker.
 */
package app.ui.rows;

import com.dorsaza.app.digistatmobile.R;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.archive.Logger2;
import app.clicks.MultiTypeHandler;
import app.ui.util2.DateUtils2;
import app.vitalsigns.dataset.VitalSignsBaseFragment;
import common.ToastUtils;

/**
 * Date & Time Input Row
 */
public final class DateTimeRow extends BaseRowView {

    // used by datetime
    public long pickedTime;
    /**
     * Set by DateTimeClickListener from the seeded calendar. Day, month and year are -1 when the
     * row had no stored date, and month is zero-based as Calendar returns it.
     */
    public int pickedHour;
    public int pickedMinute;
    public int pickedDay;
    public int pickedMonth;
    public int pickedYear;

    /**
     * The value view cast to EditText at the end of bind; null until bind reaches that step.
     */
    public EditText input;

    public static final int MODE_DEFAULT = 0;

    public DateTimeRow(int layoutId) {
        super(layoutId);
    }

    @Override
    public final void bind(@NonNull final VitalSignsBaseFragment f,  @NonNull View v) {
        Logger2.verbose("i", "renderRow: item="+parameter);

        // Reference parent layout & check for errors
        LinearLayout layoutFrame = (LinearLayout) v.findViewById(R.id.vs_row_container);
        // Without the container there is nowhere to attach the row, so bind stops before inflating
        // anything.
        if (layoutFrame == null) {
            Logger2.warn("i", "renderRow: WARN: container layout is null!");
            return;
        }

        // check layout resource (check logic)
        if (layoutRes == 0) {
            Logger2.warn("i", "renderRow: WARN: invalid layout resourceId!");
            return;
        }

        // inflate row layout
        LayoutInflater inflater = f.getActivity().getLayoutInflater();
        // Inflated with attachToRoot false, so the container's layout params apply but the row is
        // added only at the end, after all its views are wired.
        View row = inflater.inflate(layoutRes, layoutFrame, false);
        if (row == null) {
            Logger2.warn("i", "renderRow: WARN: error in layout! must check");
            return;
        }
        // The later unit, label, value and action lookups all search inside rowView, so it must be
        // set here first.
        rowView = row;

        // callback feature for edit row
        uiutils.ToastUtils.runOnView(null, new MultiTypeHandler(11, this), row);

        // apply row defaults
        highlightDefault();

        // check and update row data
        View buttonFrame = row.findViewById(R.id.layPanel);
        // Layouts without the button panel still render, with no refresh, reset or calendar
        // buttons. When the panel exists, its layout must contain all three buttons, because each
        // one is given a listener directly.
        if (buttonFrame == null) {
            Logger2.verbose("i", "renderRow: refresh buttons container not found in this layout");
        } else {
            detailContainer = row.findViewById(R.id.layInfo);
            // these must be optional in future...
            unitText = row.findViewById(R.id.txtUnitChange);
            elapsedText = row.findViewById(R.id.txtElapsed);

            if (unitText == null) {
                Logger2.warn("i", "renderRow: WARN: view UnitChange is null!");
            }
            if (elapsedText == null) {
                Logger2.warn("i", "renderRow: WARN: view Elapsed is null!");
            }

            View btnRefresh = row.findViewById(R.id.btnRefresh);
            btnRefresh.setOnClickListener(new DateTimeClickListener(this, 0));

            View btnReset = row.findViewById(R.id.btnReset);
            btnReset.setOnClickListener(new DateTimeClickListener(this, 1));

            View btnCalendar = row.findViewById(R.id.btnCalendar);
            btnCalendar.setOnClickListener(new DateTimeClickListener(this, 2));
        }

        // make panel visible
        if (buttonFrame != null) {
            buttonFrame.setVisibility(View.VISIBLE);
        }

        // find and update unit
        unitView = rowView.findViewById(R.id.txtUnit);
        updateUnit();

        // find and update label
        labelView = rowView.findViewById(R.id.txtLabel);
        updateLabel();

        // find and update value
        valueView = rowView.findViewById(R.id.inpValue);

        // update value
        if ((lastValue == null) || lastValue.isEmpty()) {
            // load original input value
            // try to parse value

            final String value = parameter.value;
            // With no edited value yet, the text comes from the parameter's raw value; a
            // non-numeric value logs a warning and shows empty text.
            String text = "";
            if ((value != null) && (value.isEmpty() == false)) {
                try {
                    long ms = Long.valueOf(value);
                    // The date plus a line break is prepended only when the value is not today, so
                    // today's value shows the time alone.
                    boolean today = DateUtils2.isToday(ms);

                    // date
                    if (today == false) {
                        text = DateUtils2.formatDate(getItem().getHostContext(), ms) + "\n";
                    }
                    text = text + DateUtils2.formatTime(getItem().getHostContext(), ms);
                } catch (Exception e) {
                    Logger2.warn("i", "Invalid string, not a timestamp: " + value);
                }
            }
            setValue(text);
        } else {
            // unparse the stored value
            setValue(formatValue());
        }

        // find and update action button
        actionView = rowView.findViewById(R.id.btnAction);
        // The action button is optional. setActionVisible receives true when the parameter is
        // disabled, and a click reaches the out-of-context toast through code 3.
        if (actionView != null) {
            actionView.setOnClickListener(new DateTimeClickListener(this, 3));
            setActionVisible(!parameter.enabled);
        }

        // Add row to container view
        layoutFrame.addView(rowView);

        // bind
        this.input = (EditText) this.valueView;
        // This runs after addView, and the cast needs inpValue to be an EditText in the layout.
        this.input.setTextColor(this.getItem().getHostContext().getResources().getColor(R.color.data_input_dis_color));
        // to avoid changing user content, but force manual update
        this.input.setEnabled(false);
    }

    /**
     * Uses the same rule as bind: time only for today, otherwise date, newline, time. An empty,
     * null or non-numeric lastValue gives an empty string.
     */
    public final String formatValue() {
        String result = "";

        // parse value to datetime field
        if ((lastValue != null) && (lastValue.isEmpty() == false)) {
            try {
                long ms = Long.valueOf(lastValue);
                boolean today = DateUtils2.isToday(ms);

                // date
                if (today == false) {
                    result = DateUtils2.formatDate(getItem().getHostContext(), ms) + "\n";
                }
                result = result + DateUtils2.formatTime(getItem().getHostContext(), ms);
            } catch(Exception e) {
                Logger2.warn("i", "Invalid string, not a timestamp: "+ lastValue);
            }
        }
        return result;
    }

    /**
     * Left empty because the buttons write lastValue directly, so there is no typed text to read
     * back.
     */
    @Override
    public final void refresh() {
    }


} //end class
