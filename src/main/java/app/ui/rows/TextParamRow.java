package app.ui.rows;

import com.dorsaza.app.digistatmobile.R;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.archive.Logger2;
import app.clicks.MultiTypeHandler;
import app.content.model.ChoiceItem;
import app.form.ParamCallback;
import app.logging.LogFormat;
import app.motion.MotionUtils;
import app.recording.TextChangeListener;
import app.fennelia.ui.DispatchListener;
import app.util.ToastUtils;
import app.ui.util2.CountdownTimer;
import app.unit.timer.UnitStatus;
import app.unit.timer.UnitTimerController;
import app.vitalsigns.DateFormats;
import app.vitalsigns.dataset.DatasetBaseFragment;
import app.vitalsigns.dataset.DispatchTask;
import app.vitalsigns.dataset.VitalSignsBaseFragment;
import app.vitalsigns.dataset.VitalSignsDatasetFragment;

/**
 * Row for TextParamRow items.
 */
public final class TextParamRow extends BaseRowView {
    /**
     * Field declarations before the constructor; the row reaches its editor, choice label, screen
     * and debouncer through the fields below.
     */
    public static final int VIEW_TYPE = 0;

    public EditText editor;

    public TextView valueView2;

    /**
     * Assigned only when renderRow receives a VitalSignsDatasetFragment. renderRow reads it when
     * the item has request text and the row is not in edit mode, so such rows need a dataset
     * fragment.
     */
    public VitalSignsDatasetFragment screen;
    /**
     * Delays what a text change starts (onDataChanged stops it and schedules it again).
     */
    public CountdownTimer debouncer = new CountdownTimer();

    public TextParamRow(int resId) {

        super(resId);
        layoutRes = R.layout.vs_row_text;
    }

    /**
     * Inflates this row's layout into the container. It returns early, with nothing added, when
     * the container is missing, layoutRes is 0, or inflation yields null.
     */
    @Override
    public final void bind(VitalSignsBaseFragment fragment, View view) {

        Logger2.verbose("s", "renderRow: item=" + parameter);

        if (fragment instanceof VitalSignsDatasetFragment) {
            screen = (VitalSignsDatasetFragment) fragment;
        }

        LinearLayout rowContainer = view.findViewById(R.id.vs_row_container);

        if (rowContainer == null) {
            Logger2.warn("s", "renderRow: WARN: container layout is null!");
            return;
        }

        if (layoutRes == 0) {
            Logger2.warn("s", "renderRow: WARN: invalid layout resourceId!");
            return;
        }

        LayoutInflater mInflater = fragment.getActivity().getLayoutInflater();
        View inflated = mInflater.inflate(layoutRes, rowContainer, false);

        if (inflated == null) {
            Logger2.warn("s", "renderRow: WARN: error in layout! must check");
            return;
        }

        this.rowView = inflated;

        uiutils.ToastUtils.runOnView(null, new MultiTypeHandler(11, this), rowView);

        highlightDefault();

        View btnRefresh = rowView.findViewById(R.id.btn_param_refresh);

        // has refresh
        boolean hasRefresh = ToastUtils.parseBool(this.parameter.canBeRequestedText);
        // Refresh is enabled only when the item has request text and the row is not in edit mode.
        // It also needs a pending confirmation, or a dataset with no id.
        boolean refreshEnable = hasRefresh && !editMode
                && (screen.pendingConfirm || ToastUtils.isEmpty(screen.dataset.id));
        // has to be enabled
        if (refreshEnable) {
            // has btn refresh?
            if (btnRefresh != null) {
                // show container
                btnRefresh.setVisibility(View.VISIBLE);
            }
            // get the elapsed-container view
            this.detailContainer = rowView.findViewById(R.id.elapsed_container);
            // show the value line
            detailContainer.setVisibility(View.VISIBLE);
            // get the elapsed time view
            this.elapsedText = rowView.findViewById(R.id.tvElapsed);

            if (elapsedText == null) {
                Logger2.warn("s", "renderRow: WARN: view Elapsed is null!");
            }

            // Neither button is null-checked, so every layout that can enable refresh must contain
            // both.
            View btnYes = rowView.findViewById(R.id.replace_yes_btn);
            View btnNo = rowView.findViewById(R.id.replace_no_btn);

            // set listeners
            btnYes.setOnClickListener(new RowClickListener(this, 0));
            btnNo.setOnClickListener(new RowClickListener(this, 1));
        } else {
            Logger2.verbose("s", "renderRow: refresh buttons container not found in this layout");
            // hide container
            if (btnRefresh != null) {
                btnRefresh.setVisibility(View.GONE);
            }
            // get the elapsed-container view
            this.detailContainer = rowView.findViewById(R.id.elapsed_container);
            // show the value line
            detailContainer.setVisibility(View.VISIBLE);
            // get the elapsed time view
            this.elapsedText = rowView.findViewById(R.id.tvElapsed);
            // hide as default
            elapsedText.setVisibility(View.GONE);
        }

        // load choice label text view
        valueView2 = rowView.findViewById(R.id.tvChoiceLabel);
        // change visibility
        valueView2.setVisibility(View.VISIBLE);
        // default
        valueView2.setText("");

        // A checked choice takes precedence. If several are checked, the last one sets both the
        // label and the index.
        boolean flag = false;
        for (ChoiceItem choiceItem : this.parameter.dataItems) {
            // checked?
            if (choiceItem.isCheckedFlag()) {
                // match with current value
                valueView2.setText(choiceItem.label);
                // remember
                setLastIndex(originalIndex = choiceItem.id);
                // match flag
                flag = true;
            }
        }
        // not matched?
        if (!flag) {
            // With nothing checked, the label comes from the remembered index, compared
            // case-insensitively.
            for (ChoiceItem choiceItem : this.parameter.dataItems) {
                if (choiceItem.id.equalsIgnoreCase(this.lastIndex)) {
                    valueView2.setText(choiceItem.label);
                }
            }
        }

        // This overrides the visibility set above. The button shows whenever there is request text
        // outside edit mode, whatever pendingConfirm or the dataset id say.
        if (ToastUtils.parseBool(this.parameter.canBeRequestedText) && !editMode) {
            if (btnRefresh != null) {

                btnRefresh.setVisibility(View.VISIBLE);

                Logger2.verbose("d", "setRefreshListener");
                // This cast assumes every fragment showing a request button is a
                // DatasetBaseFragment.
                listener = (DatasetBaseFragment) fragment;
            }
        } else {
            if (btnRefresh != null) {
                btnRefresh.setVisibility(View.GONE);
            }
        }

        // get unit text view
        this.unitView = rowView.findViewById(R.id.tvUnit);
        // set unit
        updateUnit();
        // get label text view
        this.labelView = rowView.findViewById(R.id.tvLabel);
        // localize parameter label
        updateLabel();
        // get value view
        this.valueView = rowView.findViewById(R.id.tvValue);

        // has value?
        if (lastValue != null && !lastValue.isEmpty()) {
            // A non-empty lastValue wins over the model value, so a re-render keeps the user's
            // edit.
            setValue(lastValue);
        } else {
            setValue(this.parameter.value);
        }

        this.actionView = rowView.findViewById(R.id.btntrash);
        if (actionView != null) {
            this.actionView.setOnClickListener(new RowClickListener(this, 2));
            // The trash action shows only for disabled items.
            boolean actionVisible = !this.parameter.enabled;
            setActionVisible(actionVisible);
        }

        // attach the newly created view to the layout
        rowContainer.addView(rowView);

        // This cast means tvValue must be an EditText in every layout this row inflates.
        final EditText editText = (EditText) TextParamRow.this.valueView;

        // set the proper text format filter
        DateFormats.configureEditText(editText);

        // limit display width
        int maxWidth = (int) MotionUtils.dpToPixels(this.getItem().getHostContext(), 80.0F);

        // set max width
        editText.setMaxWidth(maxWidth);

        // set hint color
        editText.setHintTextColor(getItem().getHostContext().getResources().getColor(R.color.dark_grey));

        // edit field for value
        editText.setInputType(getInputType());

        // get focus by touch mode (tapping on it)
        editText.setFocusableInTouchMode(true);

        // edit field for value
        editText.setInputType(getInputType());

        // change bg color
        Drawable bg = editText.getBackground();
        // change color
        bg.setColorFilter(fragment.getResources().getColor(R.color.active_ul), PorterDuff.Mode.SRC_ATOP);

        // choose the IME action
        if (getItem().hasFollowingBreak(TextParamRow.this)) {
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // is the first view?
        if (index == 0) {
            // set focus on first item
            editText.requestFocus();
        }

        // setValue ran before these listeners were attached, so the initial value does not call
        // onDataChanged. That call would need editor, which is assigned only below.
        editText.addTextChangedListener(valueObserver);
        editText.addTextChangedListener(new TextChangeListener(4, TextParamRow.this));

        editor = editText;

        // show or hide
        validateInput(editText);

        // has pending action
        if (selected && screen != null && screen.ocrMenuItem != null) {

            // will be changed
            setChanged(true);

            // only once
            selected = false;

            // not empty
            if (TextParamRow.this.parameter.value != null && !TextParamRow.this.parameter.value.isEmpty()) {
                // The pending action is consumed once: selected is cleared before the request. An
                // empty model value sends nothing.
                getItem().sendSubItemRequest(TextParamRow.this.parameter, TextParamRow.this.parameter.value);
                // set as last value
                setLastValue(TextParamRow.this.parameter.value);
            }
        }
    }

    /**
     * Unchecks every choice, leaving none selected.
     */
    public final void clearSelections() {
        for (ChoiceItem choiceItem : this.parameter.dataItems) {
            if (choiceItem.isCheckedFlag()) {
                choiceItem.setChecked(false);
            }
        }
    }

    @Override
    public final void onDataChanged() {

        // The baseline is the original value in edit mode and the last value otherwise. A missing
        // value counts as "". Example: in edit mode with original "72", text "72" is unchanged.
        String compare = null;
        if (editMode) {
            if (hasOriginalValue()) {
                compare = originalValue;
            } else {
                compare = "";
            }
        } else {
            if (hasValue()) {
                compare = lastValue;
            } else {
                compare = "";
            }
        }

        // get change state
        boolean changed = !compare.equals(editor.getText().toString());

        // Logs the change flag with the last value and the current text.
        Logger2.debug("s", String.format("computeTextChange: %s --- " +
                "previous value=[%s], current value=[%s]", changed, this.lastValue, editor.getText()));

        // change flag
        setChanged(changed);

        // no text?
        if (editor.getText().length() == 0) {
            // clear all
            clearDeviceParam();
            // remove visibility
            if (elapsedText != null) {
                // Empty text resets the detail line, label, value and index. It then recalculates
                // the score at once, with no debounce.
                elapsedText.setVisibility(View.GONE);
                elapsedText.setText("");
            }
            // reset
            valueView2.setText("");
            // remove
            setLastValue("");
            // remove
            setLastIndex("");
            // stop any old timer
            debouncer.stop();
            // get screen
            VitalSignsDatasetFragment fragmemt = screen;
            if (fragmemt != null) {
                // Only a dataset screen can recalculate. Without one the clear still applies.
                fragmemt.forceCalculateScore();
            }
        } else {
            // unchanged?
            if (!changed) {
                // do nothing
                return;
            }

            // stop any old timer
            debouncer.stop();
            // schedule a new timer
            debouncer.scheduleDelayed(300, new DispatchListener(13, this));
        }
    }

    /**
     * Takes a value pushed for this parameter. inputUnit is treated as the choice index id.
     */
    @Override
    public final boolean onParameterValue(String datasetItemID,
                                          String unitID, String unit,
                                          String inputValue, String inputUnit,
                                          String inputValue2, String inputUnit2) {

        Logger2.verbose("s", "onVSGetParameterValue: " +
                "datasetItemID=" + datasetItemID +
                ", value=" + inputValue +
                ", unit=" + unit +
                ", unitID=" + unitID);

        boolean result = super.onParameterValue(datasetItemID,
                unitID, unit,
                inputValue, inputUnit,
                inputValue2, inputUnit2);

        // Only the superclass decides whether the value applies. On false, nothing on this row
        // changes.
        if (!result) {
            Logger2.debug("s", "onVSGetParameterValue: exit");
            return false;
        }

        // changes persistent original value
        setOriginalValue(inputValue);
        // remember new lastValue
        setLastValue(inputValue);

        // clear all
        clearSelections();

        // has index?
        if (inputUnit != null && !inputUnit.isEmpty()) {
            // Original and last are set to the same value, so the row reads as unchanged
            // afterwards.
            setLastIndex(inputUnit);
        } else {
            // clear
            setLastIndex("");
            // clear
            valueView2.setText("");
        }

        // refresh encoded item labels
        for (ChoiceItem choiceItem : parameter.dataItems) {
            // same index?
            if (choiceItem.id.equalsIgnoreCase(lastIndex)) {
                // set label
                valueView2.setText(choiceItem.label);
            }
        }

        // get screen
        VitalSignsDatasetFragment fragmemt = screen;
        if (fragmemt != null) {
            boolean posted = false;
            // Every score row is reset to "--", the marker ScoreRow2.updateScore uses for "no
            // score yet". Posting runs each reset after the current message, so it follows this
            // row's updates.
            for (BaseRowView row : (ArrayList<BaseRowView>) fragmemt.rowManager.rows) {
                String text = String.format(fragmemt.activity.getString(R.string.from_score), "--");
                // post a score reset for every score row
                if (row instanceof ScoreRow2) {
                    new Handler(Looper.myLooper()).post(new DispatchTask(fragmemt, (ScoreRow2) row, 0, text));
                    posted = true;
                }
            }
            // posted is true only when at least one score row was found.
            LogFormat.verbose("forceCalculateScoreNoWarning: ret=", "v", posted);
        }

        return true;
    }

    /**
     * Copies the editor text into lastValue. Without an editor, lastValue stays as it was.
     */
    @Override
    public final void refresh() {
        // has editor?
        if (editor != null) {
            // update value
            setLastValue(editor.getText().toString());
        } else {
            // must have
            Logger2.warn("s", "updateLastValue: WARN: view is null!");
        }
    }

    /**
     * Applies a device value. deviceType is used as the choice index id, and paramtimestamp
     * decides whether a live timer starts.
     */
    @Override
    public final boolean updateFromScoreValue(String deviceId,
                                              String deviceType,
                                              String value,
                                              String paramtimestamp,
                                              String valueUnit) {
        Logger2.verbose("s", "updateFromScoreValue: id=" + deviceId +
                ", value=" + deviceType +
                ", inputvalue=" + value +
                ", paramtimestamp=" + paramtimestamp);

        // changes persistent original value
        setOriginalValue(value);
        // remember new last
        setLastValue(value);

        // clear all
        clearSelections();

        // has index?
        if (deviceType != null && !deviceType.isEmpty()) {
            // The label is cleared when no choice id matches the index.
            setLastIndex(deviceType);
        } else {
            // clear
            setLastIndex("");
            // clear
            valueView2.setText("");
        }

        // refresh encoded item labels
        for (ChoiceItem choiceItem : parameter.dataItems) {
            // same index?
            if (choiceItem.id.equalsIgnoreCase(lastIndex)) {
                // set label
                valueView2.setText(choiceItem.label);
                // layout change
                valueView2.setVisibility(View.VISIBLE);
            }
        }

        // The device branch applies only outside edit mode and only for items with request text.
        if (!editMode && ToastUtils.parseBool(this.parameter.canBeRequestedText)) {
            // no timestamp means that the device is offline
            if (paramtimestamp == null || paramtimestamp.isEmpty() || paramtimestamp.equalsIgnoreCase("0")) {
                // hide the elapsed text
                if (elapsedText != null) {
                    // A missing timestamp or "0" drops the timer and returns early, so the editor
                    // text is not rewritten here.
                    elapsedText.setVisibility(View.GONE);
                }
                // delete old unit controller
                clearDeviceParam();
                // get screen
                VitalSignsDatasetFragment fragmemt = screen;
                if (fragmemt != null) {
                    fragmemt.forceCalculateScore();
                }

                return true;
            } else {

                // init the controller with the parameter unit id, name and remote server timestamp
                UnitStatus unitStatus = new UnitStatus(this.parameter.alias, this.parameter.alias,
                        deviceType, paramtimestamp,
                        valueUnit);

                // clean up old device control
                clearDeviceParam();
                // create new device controller
                Logger2.debug("d", "createDeviceParamHandler");
                // Any old controller was cleared first, so each call leaves exactly one running
                // timer.
                this.deviceParamHandler = new UnitTimerController(0);
                deviceParamHandler.addListener(new ParamCallback(this, 1));
                // The caret moves to the end so further typing appends. elapsedText is used
                // unchecked here, so the layout must provide it.
                editor.setText(lastValue);
                editor.setSelection(editor.getText().length());
                // make the elapsed text visible
                elapsedText.setVisibility(View.VISIBLE);
                deviceParamHandler.timerEnabled = true;
                deviceParamHandler.active = true;
                deviceParamHandler.syncWith(parameter);
                deviceParamHandler.startTimer(getItem().getHostActivity(), unitStatus);
            }
        } else if (!editMode && !ToastUtils.isEmpty(this.parameter.rangeText)) {
            // set as lastvalue
            editor.setText(lastValue);
            // set caret position
            editor.setSelection(editor.getText().length());
        }

        // get screen
        VitalSignsDatasetFragment fragmemt = screen;
        // Every path that does not return early recalculates the score once.
        if (fragmemt != null) {
            fragmemt.forceCalculateScore();
        }

        return true;
    }

    /**
     * Does the same once-only pending send as renderRow, without the menu-item condition.
     */
    public final void applyPendingValue() {
        // has pending action
        if (selected) {
            // will be changed
            setChanged(true);
            // only once
            selected = false;
            // not empty
            if (TextParamRow.this.parameter.value != null && !TextParamRow.this.parameter.value.isEmpty()) {
                getItem().sendSubItemRequest(TextParamRow.this.parameter, TextParamRow.this.parameter.value);
                // set as last value
                setLastValue(TextParamRow.this.parameter.value);
            }
        }
    }
}
