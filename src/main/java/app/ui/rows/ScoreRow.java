/*
 * Renders a score row in one of two forms picked by rowType: a check box whose value is "true" or
 * "false", or a read-only text field that shows a date from a stored number. The check-box form
 * reuses the base binding and shows the check box in place of the option list. The text form
 * inflates its own layout, wires refresh, reset and calendar buttons and the action button to
 * ScoreRowClickListener codes 0 to 3, and shows formatValue's text. refresh copies the check state
 * into lastValue only after a change, and updateFromScoreValue loads incoming values into the
 * check box.
 */
package app.ui.rows;

import com.dorsaza.app.digistatmobile.R;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.archive.Logger2;
import app.clicks.ClickDispatcher;
import app.clicks.MultiTypeHandler;
import app.ui.util2.DateUtils2;
import app.vitalsigns.dataset.VitalSignsBaseFragment;
import common.ToastUtils;

/**
 * Text Input Row
 */
public final class ScoreRow extends BaseRowView {

    /**
     * Picks the branch in bind, refresh, updateFromScoreValue and highlightDefault. Any value other
     * than MODE_CHECKBOX takes the default timestamp-text branch.
     */
    public final int rowType;

    /**
     * Holds the CheckBox in check-box mode and the value EditText in text mode. refresh and
     * updateFromScoreValue cast it back to CheckBox only in check-box mode.
     */
    public TextView input;

    public ScoreRow(int layoutId, int type) {
        super(layoutId);
        this.rowType = type;
    }

    public static final int MODE_TEXT = 1;

    public static final int MODE_CHECKBOX = 0;

    @Override
    public final void bind(@NonNull final VitalSignsBaseFragment f, @NonNull View v) {
        switch (this.rowType) {
            case MODE_CHECKBOX:
                // super
                super.bind(f, v);

                // assign default to last value if null
                if ((this.lastValue == null) || this.lastValue.isEmpty()) {
                    // An unset value becomes "false", so the box starts unchecked.
                    this.setLastValue("false");
                }

                CheckBox chk0 = (CheckBox) rowView.findViewById(R.id.chkValue);
                input = chk0;
                // The layout is the option list's: the check box shows in place of the list.
                rowView.findViewById(R.id.open_list).setVisibility(View.GONE);
                chk0.setVisibility(View.VISIBLE);

                // Clicks go to a ClickDispatcher with code 7 and this row; the checked state
                // itself is read back only in refresh.
                chk0.setOnClickListener(new ClickDispatcher(7, this));

                boolean check = ToastUtils.parseBoolean(this.lastValue);
                chk0.setChecked(check);

                break;
            default:
                // The text form follows the same steps as DateTimeRow.bind, but it uses the
                // layFrame container and shows the date without the time.
                Logger2.verbose("f", "renderRow: item="+parameter);

                // Reference parent layout & check for errors
                LinearLayout layoutFrame = (LinearLayout) v.findViewById(R.id.layFrame);
                if (layoutFrame == null) {
                    Logger2.warn("f", "renderRow: WARN: container layout is null!");
                    return;
                }

                // check layout resource (check logic)
                if (layoutRes == 0) {
                    Logger2.warn("f", "renderRow: WARN: invalid layout resourceId!");
                    return;
                }

                // inflate row layout
                LayoutInflater inflater = f.getActivity().getLayoutInflater();
                // Inflated without attaching; the finished row is added to the container only
                // after every view is wired.
                View row = inflater.inflate(layoutRes, layoutFrame, false);
                if (row == null) {
                    Logger2.warn("f", "renderRow: WARN: error in layout! must check");
                    return;
                }
                rowView = row;

                // callback feature for edit row
                uiutils.ToastUtils.runOnView(null, new MultiTypeHandler(11, this), row);

                // apply row defaults
                highlightDefault();

                // check and update row data
                View buttonFrame = row.findViewById(R.id.layPanel);
                // When the panel exists, its layout must contain all three buttons, because each
                // one is given a listener directly.
                if (buttonFrame == null) {
                    Logger2.verbose("f", "renderRow: refresh buttons container not found in this layout");
                } else {
                    detailContainer = row.findViewById(R.id.layInfo);
                    // these must be optional in future...
                    unitText = row.findViewById(R.id.txtUnitChange);
                    elapsedText = row.findViewById(R.id.txtElapsed);

                    if (unitText == null) {
                        Logger2.warn("f", "renderRow: WARN: view UnitChange is null!");
                    }
                    if (elapsedText == null) {
                        Logger2.warn("f", "renderRow: WARN: view Elapsed is null!");
                    }

                    View btnRefresh = row.findViewById(R.id.btnRefresh);
                    btnRefresh.setOnClickListener(new ScoreRowClickListener(this, 0));

                    View btnReset = row.findViewById(R.id.btnReset);
                    btnReset.setOnClickListener(new ScoreRowClickListener(this, 1));

                    View btnCalendar = row.findViewById(R.id.btnCalendar);
                    btnCalendar.setOnClickListener(new ScoreRowClickListener(this, 2));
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
                    // A non-numeric raw value logs a warning and leaves the text empty; a numeric
                    // one is shown as a date only, with no time line.
                    String text = "";
                    if ((value != null) && (value.isEmpty() == false)) {
                        try {
                            long ms = Long.valueOf(value);
                            text = DateUtils2.formatDate(getItem().getHostContext(), ms);
                        } catch (Exception e) {
                            Logger2.warn("f", "Invalid string, not a timestamp: " + value);
                            text = "";
                        }
                    }
                    // empty when no valid value
                    setValue(text);
                } else {
                    // unparse the stored value
                    setValue(formatValue());
                }


                // find and update action button
                actionView = rowView.findViewById(R.id.btnAction);
                // ScoreRowClickListener has no branch of its own for code 3, so the action button
                // shows the out-of-context toast.
                if (actionView != null) {
                    actionView.setOnClickListener(new ScoreRowClickListener(this, 3));
                    setActionVisible(!parameter.enabled);
                }

                // Add row to container view
                layoutFrame.addView(rowView);

                // bind
                this.input = (EditText) valueView;
                // The cast needs inpValue to be an EditText in this layout. Disabling it leaves
                // the buttons as the only way to change the value.
                this.input.setTextColor(this.getItem().getHostContext().getResources().getColor(R.color.data_input_dis_color));
                // to avoid changing user content, but force manual update
                EditText et0 = (EditText) this.input;
                et0.setEnabled(false);


                break;
        } //switch
    }


    /**
     * Turns lastValue into date text without a time. An empty, null or non-numeric value gives an
     * empty string. Called by bind and by ScoreRowClickListener after a refresh click.
     */
    public String formatValue() {
        String result = "";

        // parse value to datetime field
        if ((lastValue != null) && (lastValue.isEmpty() == false)) {
            try {
                long ms = Long.valueOf(lastValue);
                result = DateUtils2.formatDate(getItem().getHostContext(), ms);
            } catch(Exception e) {
                Logger2.warn("f", "Invalid string, not a timestamp: "+ lastValue);
                result = "";
            }
        } else {
            // reset computed value to empty
            result = "";
        }
        return result;
    }

    private final void reset() {
    }

    /**
     * Fetch value from text view and update last value buffer
     */
    @Override
    public final void refresh() {
        // Only the check-box form has view state to copy, because the text form's buttons write
        // lastValue directly. The check state is stored only while changed is true, so an
        // untouched box keeps its loaded value.
        switch (this.rowType) {
            case MODE_CHECKBOX:
                Logger2.verbose("f", "updateLastValue: changed="+changed+", item="+parameter);
                CheckBox chk0 = (CheckBox) this.input;
                if ((chk0 != null) && changed) {
                    setLastValue(chk0.isChecked() ? "true" : "false");
                }
                break;
            default:
                // text
                break;
        } // switch
    }

    /**
     * Extends the VsDevice function to handle the layouts custom values
     */
    @Override
    public boolean updateFromScoreValue(String id, String paramitem, String value, String paramtimestamp, String option) {
        // In check-box mode, paramitem decides the value: "1" or "true", and "0" or "false", in
        // any case, set both the original and the last value. Anything else keeps the previous
        // value, which is still pushed to the box. input must already be bound, and the method
        // returns true without calling the base class. The text form is left to the base
        // implementation.
        switch (this.rowType) {
            case MODE_CHECKBOX:
                Logger2.verbose("f", "updateFromScoreValue: id="+id+", value="+paramitem+", inputvalue="+value+", paramtimestamp="+paramtimestamp);

                if (paramitem.equalsIgnoreCase("1") || paramitem.equalsIgnoreCase("true")) {
                    this.setOriginalValue("true");
                    this.setLastValue("true");
                } else if (paramitem.equalsIgnoreCase("0") || paramitem.equalsIgnoreCase("false")) {
                    this.setOriginalValue("false");
                    this.setLastValue("false");
                }

                boolean check = ToastUtils.parseBoolean(this.lastValue);
                CheckBox chk0 = (CheckBox) this.input;
                chk0.setChecked(check);
                return true;
        }
        // default
        return super.updateFromScoreValue(id, paramitem, value, paramtimestamp, option);
    }

    /**
     * Special highlighting for existing texts
     */
    @Override
    public void highlightDefault() {
        // The check-box form highlights the layRoot view instead of using the base class's default
        // highlighting.
        switch (this.rowType) {
            case MODE_CHECKBOX:
                highlightRow(R.id.layRoot);
                break;
            default:
                // others simple values
                super.highlightDefault();
                break;
        }
    }

}//end class
