/*
 * Shows one measured parameter as an editable row and keeps its stored values, change flag and
 * timer in step with the text the user types. The mode fixed at construction picks one of two
 * variants. Mode 0 builds a field chosen by the parameter's type. Other modes add a choice value
 * view and a 300 ms countdown for delayed handling of edits. Values arrive through
 * onParameterValue or updateFromScoreValue, which may start a UnitTimerController. render then
 * builds the views, wires watchers and validation and reactivates the timer, reset deactivates it,
 * and onDataChanged compares the typed text with the stored value.
 */
package app.form;

import com.dorsaza.app.digistatmobile.R;
import app.archive.Logger2;
import app.backpress.MultiActionEditorListener;
import app.clicks.MultiTypeHandler;
import app.collections.ViewUtils;
import app.content.model.ChoiceItem;
import app.content.model.Measurement;
import app.dgm.util.DgmDispatcher;
import app.motion.MotionUtils;
import app.recording.TextChangeListener;
import app.ui.util2.CountdownTimer;
import app.unit.timer.UnitStatus;
import app.unit.timer.UnitTimerController;
import app.util.ToastUtils;
import app.vitalsigns.DateFormats;
import app.vitalsigns.dataset.VSDatasetFragment;
import ui.validation.BaseValidator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Input page for a single parameter value
 */
public final class ParamInputPage extends BasePage {

    /**
     * Each switch compares mode with this value only, so mode 0 takes the plain branch and every
     * other mode takes the default branch.
     */
    public static final int KIND_PLAIN = 0;
    public static final int KIND_BOUND = 0;
    /**
     * Fixed at construction. Besides driving the switches, it decides in the constructor whether
     * window starts out as a CountdownTimer.
     */
    public final int mode;

    /** input */
    public EditText inputField;

    /** description view */
    public TextView descriptionView;

    /** text field value */
    public TextView valueView;

    /** unit text Field */
    public TextView unitView;

    /** timer area in one mode, countdown in the other */
    public Object window;

    /** id of the checked choice */
    public String selectedId;


    // ctor
    public ParamInputPage(int ix, int r) {
        super(ix);
        this.mode = r;
        // Outside the plain mode, window is the countdown that onDataChanged restarts on each edit.
        if (r != KIND_PLAIN) this.window = new CountdownTimer();
    }


    /**
     * Both modes bind through BasePage and drop inputField, so a field from an earlier render is
     * not read again until render creates a new one. render must therefore run before
     * onDataChanged, which reads inputField without a null check.
     */
    @Override
    public final void bindParameter(Measurement item) {

        switch (this.mode) {
        case KIND_PLAIN:

            super.bindParameter(item);
            this.inputField = null;
            break;

        default:

            super.bindParameter(item);
            this.inputField = null;
            break;
    }
    }

    /**
     * Both modes first let BasePage accept the value and return false when it does not. The
     * default mode stores value as the original and last value, unchecks the choice items and
     * keeps optionalValue as the last index. The plain mode instead starts the unit timer for the
     * value.
     */
    @Override
    public final boolean onParameterValue(String id, String unitLabel, String abbreviation,
            String value, String optionalValue, String timestamp2, String lifetime) {


    switch (this.mode) {
        default:

            Logger2.verbose("v", "onVSGetParameterValue: datasetItemID=" + id + ", value=" + value + ", unit=" + abbreviation + ", unitID=" + unitLabel);


            boolean proceed = super.onParameterValue(id, unitLabel, abbreviation,
                    value, optionalValue, timestamp2,
                    lifetime);

            if (!proceed) {
                Logger2.debug("v", "onVSGetParameterValue: exit");
                return false;
            }


            // In edit mode onDataChanged compares against the original value, and outside edit
            // mode against the last value.
            setOriginalValue(value);
            setLastValue(value);

            // clear previous selection flags
            cleanSelectedFlag();

            // Because the items were unchecked first, render finds no checked item and falls back
            // to matching lastIndex. Without an optionalValue the value view is blanked, so
            // valueView must already exist from render.
            if (optionalValue == null || optionalValue.isEmpty()) {

                setLastIndex("");
                valueView.setText("");
            }
            else {

                // A non-empty optionalValue is kept as the index that render matches against the
                // choice item ids.
                setLastIndex(optionalValue);
            }

            return true;


        case KIND_PLAIN:


    Logger2.verbose("v", "onVSGetParameterValue: datasetItemID=" + id + ", value=" + value + ", unit=" + abbreviation + ", unitID=" + unitLabel);


    boolean proceed2 = super.onParameterValue(id, unitLabel, abbreviation,
            value, optionalValue, timestamp2,
            lifetime);

    if (!proceed2) {
        Logger2.debug("v", "onVSGetParameterValue: exit");
        return false;
    }

    // The status carries the incoming unit label, abbreviation, value, timestamp and lifetime, and
    // its lastValue later becomes this page's last value.
    UnitStatus param = new UnitStatus(
            unitLabel,
            abbreviation,
            value,
            timestamp2,
            lifetime);

        // An existing controller is reused with its listeners removed, so only the
        // UnitChangeListener added below gets notified. Otherwise a new controller is created.
        if (deviceParamHandler == null) {
            Logger2.debug("d", "createDeviceParamHandler");
            deviceParamHandler = new UnitTimerController();
        } else {
            deviceParamHandler.clearListeners();
        }

        // The timer is cleared, the listener attached and the timer enabled, all before startTimer
        // receives the new status.
        deviceParamHandler.clearTimer();
        // This uses UnitChangeListener mode 1, while updateFromScoreValue in the plain mode
        // registers mode 0.
        deviceParamHandler.addListener(new UnitChangeListener(this, 1));
        deviceParamHandler.timerEnabled = true;

        // startTimer is handed the host activity, so getHost() must already return a host when
        // values arrive.
        deviceParamHandler.startTimer(getHost().getHostActivity(), param);

        setLastValue(param.lastValue);

    return true;
        }
    }

    /**
     * Copies the typed text into the last value in both modes. It does nothing before render or
     * after bindParameter, while inputField is null.
     */
    @Override
    public final void refresh() {

        switch (this.mode) {

            case KIND_PLAIN:

                if (inputField != null) {
                    setLastValue(inputField.getText().toString());
                }
                break;

            default:

                if (inputField != null) {
                    setLastValue(inputField.getText().toString());
                }
                break;
        }
    }

    /**
     * Decides whether the page differs from its stored value. In edit mode the original value is
     * the baseline, otherwise the last value is, and an absent value counts as "". For example, in
     * edit mode with original "72", typing "75" gives diff true and setChanged(true), while
     * retyping "72" gives false.
     */
    @Override
    public final void onDataChanged() {

        switch (this.mode) {
            case KIND_PLAIN:

                String oldValue3 = "";

                // pick current data
                if (editMode) {

                    if (hasOriginalValue())
                        oldValue3 = originalValue;

                } else {

                    if (hasValue())
                        oldValue3 = lastValue;
                }

                // Requires the inputField created by render.
                boolean diff3 = !oldValue3.equals(inputField.getText().toString());

                Logger2.debug("v", String.format("computeTextChange: %s --- previous value=[%s], current value=[%s]",
                        diff3, lastValue, inputField.getText()));

                // save and activate the input
                setChanged(diff3);
                // In the plain mode a change only sets the flag, and no countdown or clearing
                // follows.
                break;


            default:

                String oldValue2 = "";

                // pick current data
                if (editMode) {

                    if (hasOriginalValue())
                        oldValue2 = originalValue;

                } else {

                    if (hasValue())
                        oldValue2 = lastValue;
                }

                boolean diff2 = !oldValue2.equals(inputField.getText().toString());

                Logger2.debug("v", String.format("computeTextChange: %s --- previous value=[%s], current value=[%s]",
                        diff2, lastValue, inputField.getText()));

                // save and activate the input
                setChanged(diff2);

                // Only modes other than 0 reach this cast, and for them the constructor made
                // window a CountdownTimer.
                CountdownTimer timer = (CountdownTimer) window;

                // no text input
                if (inputField.getText().length() == 0) {

                    // clear the parameter
                    clearDeviceParam();

                    // Empty text removes the device parameter and blanks the unit and value views,
                    // the last value and the index. unitView is null-checked because only render
                    // assigns it.
                    if (unitView != null) {
                        unitView.setVisibility(View.GONE);
                        unitView.setText("");
                    }

                    valueView.setText("");
                    setLastValue("");    // clear also the value data
                    setLastIndex("");
                    // The countdown is stopped here too, so emptied input ends with no countdown
                    // running.
                    timer.stop();

                }
                // changed text: restart the delayed handling
                else if (diff2) {

                        // Each changed edit stops the countdown and schedules it again with 300 ms
                        // and a MultiTypeHandler(10, this), so a quick run of keystrokes restarts
                        // the wait each time. Unchanged text schedules nothing.
                        timer.stop();

                        timer.scheduleDelayed(300,
                                new MultiTypeHandler(10,
                                        this));
                    }

                break;
        }
    }


    /**
     * Loads a stored score value. In the plain mode datasetItemLabel is the value itself, while
     * the default mode stores inputValue and uses datasetItemLabel as the choice index. Outside
     * edit mode, and when canBeRequestedText parses as true, the unit timer is started as well.
     */
    @Override
    public final boolean updateFromScoreValue(String datasetItemId, String datasetItemLabel,
            String inputValue, String timestamp,
            String lifetime) {

        switch (this.mode) {
        case KIND_PLAIN:

            Logger2.verbose("v", "updateFromScoreValue: id=" + datasetItemId + ", value=" + datasetItemLabel + ", inputvalue=" + inputValue + ", paramtimestamp=" + timestamp);

            // backup data
            setOriginalValue(datasetItemLabel);
            setLastValue(datasetItemLabel);


            // assign value
            if (!editMode && ToastUtils.parseBool(parameter.canBeRequestedText)){

                // generate a unit container
                UnitStatus param2 = new UnitStatus(
                        parameter.alias,
                        parameter.unit,
                        datasetItemLabel,
                        timestamp,
                        lifetime);

                // prepare if not exists
                if (deviceParamHandler == null) {
                    Logger2.debug("d", "createDeviceParamHandler");
                    deviceParamHandler = new UnitTimerController();
                } else {
                    deviceParamHandler.clearListeners();
                }

                // The controller, either reused without its listeners or newly created above, is
                // cleared, given the listener and enabled before startTimer receives a status
                // built from the parameter's alias and unit.
                deviceParamHandler.clearTimer();
                // This uses UnitChangeListener mode 0, while onParameterValue uses mode 1.
                deviceParamHandler.addListener(new UnitChangeListener(this, 0));
                deviceParamHandler.timerEnabled = true;

                deviceParamHandler.startTimer(getHost().getHostActivity(), param2);

                // After the start, the last value is taken from the status, which was built from
                // datasetItemLabel.
                setLastValue(param2.lastValue);
            }

            break;

        default:

            Logger2.verbose("v", "updateFromScoreValue: id=" + datasetItemId + ", value=" + datasetItemLabel + ", inputvalue=" + inputValue + ", paramtimestamp=" + timestamp);

            // backup data
            setOriginalValue(inputValue);
            setLastValue(inputValue);

            // Checked flags are dropped so that render shows the label matching the lastIndex set
            // below.
            cleanSelectedFlag();

            // A non-empty datasetItemLabel becomes the last index. Otherwise the index and the
            // value view are blanked, which needs valueView from render.
            if (datasetItemLabel != null && !datasetItemLabel.isEmpty()) {

                setLastIndex(datasetItemLabel);
            } else {

                setLastIndex("");
                valueView.setText("");
            }


            // assign value
            if (!editMode && ToastUtils.parseBool(parameter.canBeRequestedText)){

                // A missing timestamp, or the text "0" in any letter case, means there is nothing
                // to time. The unit view is then hidden and the device parameter cleared instead
                // of starting a timer.
                if (timestamp == null || timestamp.isEmpty() || timestamp.equalsIgnoreCase("0")) {

                    if (unitView != null)
                        unitView.setVisibility(View.GONE);

                    clearDeviceParam();

                } else {

                    // cleanup anyway
                    clearDeviceParam();

                    // generate a unit container
                    UnitStatus param2 = new UnitStatus(
                            parameter.alias,
                            parameter.unit,
                            datasetItemLabel,
                            timestamp,
                            lifetime);

                    // prepare if not exists
                    if (deviceParamHandler == null) {
                        Logger2.debug("d", "createDeviceParamHandler");
                        // Unlike in the plain mode, the controller is built with the argument 0.
                        // The ParamCallback with mode 0 added below writes the relative time into
                        // unitView.
                        deviceParamHandler = new UnitTimerController(0);
                    } else {
                        deviceParamHandler.clearListeners();
                    }

                    deviceParamHandler.clearTimer();
                    deviceParamHandler.addListener(new ParamCallback(this, 0));
                    deviceParamHandler.timerEnabled = true;

                    deviceParamHandler.startTimer(getHost().getHostActivity(), param2);
                }
            }

        break;
    }

        // Every path ends here, so the result is always true.
        return true;
    }

    /**
     * Both modes only mark an existing controller inactive, and the controller and its listeners
     * stay. render later sets active back to true and syncs it with the parameter.
     */
    @Override
    public final void reset() {

    switch (this.mode) {
        case KIND_PLAIN:

            Logger2.verbose("v", "onHide");

            // disable timer if exists
            if (deviceParamHandler != null) {
                // stop the timer
                deviceParamHandler.active = false;
            }
            break;

        default:

            Logger2.verbose("v", "onHide");

            // disable timer if exists
            if (deviceParamHandler != null) {
                // stop the timer
                deviceParamHandler.active = false;
            }
            break;
    }
    }

    /**
     * Inflates the row layout for the mode, builds the input field and unit label, attaches
     * validation, adds the row to the scoreDataListLayout container and reactivates any timer.
     */
    @Override
    public final void render(VSDatasetFragment context, View contentView) {

        switch (this.mode) {
            case KIND_PLAIN:

                Logger2.verbose("v", "renderPage");

                // get handle for content area
                ViewGroup parentLayout2 = (LinearLayout) contentView.findViewById(R.id.scoreDataListLayout);

                // The chosen layout depends on canBeRequestedText. When it is set, window becomes
                // the layout's timer area, and the perturb and erase buttons get an
                // ActionClickListener in modes 0 and 1.
                final View view2;

                // new ui applied
                if (ToastUtils.parseBool(parameter.canBeRequestedText)) {

                    // use a different layout here...
                    view2 = context.getActivity().getLayoutInflater().inflate(R.layout.score_item_layout_v2, parentLayout2, false);

                    // assign group to handle
                    window = (RelativeLayout) view2.findViewById(R.id.timer_element);

                    valueView = view2.findViewById(R.id.input_value_text);
                    unitView = view2.findViewById(R.id.inputUnitTextLabel);

                    ImageButton buttonPerturb = view2.findViewById(R.id.perturb);
                    buttonPerturb.setOnClickListener(new ActionClickListener(this, 0));

                    ImageButton buttonReset = view2.findViewById(R.id.score_erase_button);
                    buttonReset.setOnClickListener(new ActionClickListener(this, 1));

                } else {

                    // Without canBeRequestedText the plain layout gets no timer buttons, and window,
                    // valueView and unitView keep their earlier values.
                    view2 = context.getActivity().getLayoutInflater().inflate(R.layout.score_item_layout, parentLayout2, false);
                }


                /// prefix layout
                ViewGroup parentLayout = (RelativeLayout) view2.findViewById(R.id.data_item_layout);

                /// create textview dynamically (label)
                TextView desTextView = view2.findViewById(R.id.data_item_des);
                TextView newTextView = new TextView(context.getContext());
                RelativeLayout.LayoutParams textViewParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                textViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
                textViewParam.addRule(RelativeLayout.RIGHT_OF, desTextView.getId());

                newTextView.setLayoutParams(textViewParam);
                newTextView.setText(parameter.sdId); // fill in the label
                newTextView.setTextColor(context.getContext().getResources().getColor(R.color.material_gray_800));
                newTextView.setId(View.generateViewId());

                // create edittext dynamically
                RelativeLayout.LayoutParams editTextParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                editTextParam.addRule(RelativeLayout.CENTER_VERTICAL);
                editTextParam.addRule(RelativeLayout.RIGHT_OF, desTextView.getId());

                // The parameter type picks the editor. Type 2 gets a field 100 dp wide with an
                // input type, the next action and an editor listener. Type 3 gets a field without
                // an input type or editor listener. Type 4 gets a black-text field with an input
                // type and the next action. Any other type creates no field, leaving inputField as
                // bindParameter set it, null.
                if (ViewUtils.typeOf(parameter.typeCode) == 2) {

                    EditText newEditText2 = new EditText(context.getContext());

                    // apply form constraints
                    DateFormats.configureEditText(newEditText2);

                    newEditText2.setLayoutParams(editTextParam);
                    newEditText2.setMaxWidth((int) MotionUtils.dpToPixels(getHost().getHostContext(), 100));
                    newEditText2.setHint("000000");
                    newEditText2.setHintTextColor(getHost().getHostContext().getResources().getColor(R.color.material_gray_500));

                    // assign input type
                    newEditText2.setInputType(getInputType());

                    // focus handling
                    newEditText2.setFocusableInTouchMode(true);
                    newTextView.requestFocus();

                    // custom color
                    newEditText2.getBackground().setColorFilter(context.getResources().getColor(R.color.material_gray_600), PorterDuff.Mode.SRC_ATOP);

                    // assign search action to the last element
                    if (!getHost().isLastItem(this))
                        newEditText2.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                    parentLayout.addView(newEditText2);

                    // put previous data
                    if (hasValue()) {
                        // The stored value is written before the watcher is added, so restoring it
                        // does not reach UnitTextWatcher and mark the page as changed.
                        newEditText2.setText(lastValue);
                    }

                    // capture data into model, resets flag
                    TextWatcher validation2 = new UnitTextWatcher(this, 0);
                    newEditText2.addTextChangedListener(validation2);

                    // capture done pressed
                    newEditText2.setOnEditorActionListener(new EditorActionListener(this, 0));

                    // A generated id lets the unit label below be placed to the right of this
                    // field.
                    newEditText2.setId(View.generateViewId());
                    inputField = newEditText2;
                    newEditText2.requestFocus();
                }

                else if (ViewUtils.typeOf(parameter.typeCode) == 3) {

                    EditText newEditText3 = new EditText(context.getContext());

                    // apply form constraints
                    DateFormats.configureEditText(newEditText3);

                    newEditText3.setLayoutParams(editTextParam);
                    newEditText3.setHint("000000");
                    newEditText3.setHintTextColor(getHost().getHostContext().getResources().getColor(R.color.material_gray_500));

                    // custom color
                    newEditText3.getBackground().setColorFilter(context.getResources().getColor(R.color.material_gray_600), PorterDuff.Mode.SRC_ATOP);

                    newEditText3.setFocusableInTouchMode(true);

                    parentLayout.addView(newEditText3);

                    // put previous data
                    if (hasValue()) {
                        newEditText3.setText(lastValue);
                    }

                    // capture data into model, resets flag
                    TextWatcher validation3 = new UnitTextWatcher(this, 1);
                    newEditText3.addTextChangedListener(validation3);

                    newEditText3.setId(View.generateViewId());
                    inputField = newEditText3;
                    newEditText3.requestFocus();
                }

                if (ViewUtils.typeOf(parameter.typeCode) == 4) {

                    EditText newEditText4 = new EditText(context.getContext());

                    // apply form constraints
                    DateFormats.configureEditText(newEditText4);

                    newEditText4.setLayoutParams(editTextParam);
                    newEditText4.setHint("000000");
                    newEditText4.setHintTextColor(getHost().getHostContext().getResources().getColor(R.color.material_gray_500));
                    newEditText4.setTextColor(Color.BLACK);

                    // assign input type
                    newEditText4.setInputType(getInputType());

                    newEditText4.setFocusableInTouchMode(true);

                    newEditText4.getBackground().setColorFilter(context.getResources().getColor(R.color.material_gray_600), PorterDuff.Mode.SRC_ATOP);

                    // assign search action to the last element
                    if (!getHost().isLastItem(this))
                        newEditText4.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                    // put loaded data
                    if (hasValue()) {
                        // Here the text is set before the field joins the layout, and the watcher
                        // is still added afterwards.
                        newEditText4.setText(lastValue);
                    }

                    parentLayout.addView(newEditText4);

                    // capture data into model, resets flag
                    TextWatcher validation4 = new UnitTextWatcher(this, 2);
                    newEditText4.addTextChangedListener(validation4);

                    // capture done pressed
                    newEditText4.setOnEditorActionListener(new EditorActionListener(this, 1));

                    newEditText4.setId(View.generateViewId());
                    inputField = newEditText4;
                    newEditText4.requestFocus();
                }



                // generate a new label for  unit if it exists
                if (!parameter.unit.isEmpty()) {

                    // Only runs for a non-empty unit. parameter.unit must not be null, because
                    // isEmpty is called on it.
                    descriptionView = new TextView(context.getContext());
                    descriptionView.setText(parameter.unit);

                    // layout parameter
                    RelativeLayout.LayoutParams textViewParam2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    textViewParam2.addRule(RelativeLayout.CENTER_VERTICAL);
                    // Without a field, the label keeps only its vertical centering.
                    if (inputField != null)
                        textViewParam2.addRule(RelativeLayout.RIGHT_OF, inputField.getId());

                    descriptionView.setLayoutParams(textViewParam2);

                    // add to view
                    parentLayout.addView(descriptionView);
                }


                Logger2.verbose("v", "prepareValidation");

                // assign validation for the value
                try {

                    // The validator gets the current deviceParamHandler, which is null when no
                    // timer has started, and is attached to inputField. The host's validation
                    // listener and a FieldValidationListener in mode 0 are both added.
                    DgmDispatcher validatorObj2 = new DgmDispatcher(getHost().getHostContext());

                    validatorObj2.second = this.deviceParamHandler;

                    BaseValidator validationModule2 = validatorObj2.attachToTextView(parameter,
                            inputField);

                    // also add validation on form (can activate focus)
                    validationModule2.addListener(this.getHost().getValidationListener());

                    // track state to calc data completion of the form
                    validationModule2.addListener(new FieldValidationListener(this, 0));

                    // Enable validation via initiation
                    try {

                        // One immediate notification lets both listeners see the state of the
                        // restored text. A failure here, or while building the validator, is
                        // logged and shown as a general error toast, and rendering continues.
                        validationModule2.notifyListeners();

                    } catch (Exception exception4) {
                        String errorMsg4 = "validation update error: " + exception4.getMessage();
                        Logger2.error("v", errorMsg4);

                        // show to user
                        Context contextView = getHost().getHostActivity();
                        ToastUtils.showToast(contextView, contextView.getString(R.string.general_error));
                    }

                } catch (Exception exception5) {
                    String errorMsg5 = "validation init error: " + exception5.getMessage();
                    Logger2.error("v", errorMsg5);

                    // show to user
                    Context contextView = getHost().getHostActivity();
                    ToastUtils.showToast(contextView, contextView.getString(R.string.general_error));
                }

                // add to container
                parentLayout2.addView(view2);

                // enable timer if exists
                if (deviceParamHandler != null) {
                    // refresh the timer
                    deviceParamHandler.active = true;
                    // Undoes reset: the controller is reactivated and synced with the bound
                    // parameter.
                    deviceParamHandler.syncWith(parameter);
                }
                break;

            default:

                Logger2.verbose("v", "renderPage");

                // get handle for content area
                ViewGroup parentLayout3 = (LinearLayout) contentView.findViewById(R.id.scoreDataListLayout);

                final View chunk8;

                // new ui applied
                if (ToastUtils.parseBool(parameter.canBeRequestedText) && !editMode) {

                    // Both branches inflate the same layout. The timer buttons are wired only
                    // outside edit mode with canBeRequestedText set, and hidden otherwise.
                    chunk8 = context.getActivity().getLayoutInflater().inflate(R.layout.score_item_layout_v, parentLayout3, false);

                    RelativeLayout parentLayout16 = chunk8.findViewById(R.id.timer_element);
                    unitView = chunk8.findViewById(R.id.inputUnitTextLabel);

                    ImageButton buttonPerturb = chunk8.findViewById(R.id.perturb);
                    // ActionClickListener2 mode 0 sends the parameter's type and id to the page's
                    // listener, and mode 1 erases the value.
                    buttonPerturb.setOnClickListener(new ActionClickListener2(this, 0));

                    ImageButton buttonReset = chunk8.findViewById(R.id.score_erase_button);
                    buttonReset.setOnClickListener(new ActionClickListener2(this, 1));

                } else {

                    chunk8 = context.getActivity().getLayoutInflater().inflate(R.layout.score_item_layout_v, parentLayout3, false);

                    ImageButton buttonEdit = chunk8.findViewById(R.id.perturb);
                    buttonEdit.setVisibility(View.GONE);

                    ImageButton buttonRemove = chunk8.findViewById(R.id.score_erase_button);
                    buttonRemove.setVisibility(View.GONE);

                    // unitView is assigned in both branches, so timer callbacks and the clearing
                    // code can find it.
                    unitView = chunk8.findViewById(R.id.inputUnitTextLabel);
                }

                // create value direct
                valueView = chunk8.findViewById(R.id.selected_value_text);

                      // make visible
                valueView.setVisibility(View.VISIBLE);
                  // The value view starts blank and shows a label only when a choice item matches
                  // below.
                  valueView.setText("");

                // show the checked item
                boolean valueFound = false;
                // Each checked item overwrites the text and the index, so when several are checked
                // the last one wins. selectedId and the last index both receive its id.
                for (ChoiceItem item3: parameter.dataItems) {
                    if (item3.isCheckedFlag()) {
                                valueView.setText(item3.label);
                                setLastIndex(selectedId = item3.id);
                                valueFound = true;
                    }
                }

                // otherwise show the item matching the last index
                if (!valueFound) {
                    // Used when nothing is checked, as after onParameterValue or
                    // updateFromScoreValue has unchecked the items. Ids are compared ignoring
                    // case, so lastIndex "a1" matches id "A1". A null lastIndex or no match leaves
                    // the view blank.
                    for (ChoiceItem item5: parameter.dataItems) {
                        if (item5.id.equalsIgnoreCase(lastIndex)) {
                                    valueView.setText(item5.label);
                      }
                    }
                }

                /// prefix layout
                ViewGroup parentLayout22 = (RelativeLayout) chunk8.findViewById(R.id.data_item_layout);

                /// create textview dynamically (label)
                TextView desTextView22 = chunk8.findViewById(R.id.data_item_des);
                TextView newTextView22 = new TextView(context.getContext());
                RelativeLayout.LayoutParams textViewParam22 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                textViewParam22.addRule(RelativeLayout.CENTER_VERTICAL);
                textViewParam22.addRule(RelativeLayout.RIGHT_OF, desTextView22.getId());

                newTextView22.setLayoutParams(textViewParam22);
                newTextView22.setText(parameter.sdId); // fill in the label
                newTextView22.setTextColor(context.getContext().getResources().getColor(R.color.material_gray_800));
                newTextView22.setId(View.generateViewId());

                // create edittext dynamically
                RelativeLayout.LayoutParams editTextParam9 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                editTextParam9.addRule(RelativeLayout.CENTER_VERTICAL);
                editTextParam9.addRule(RelativeLayout.RIGHT_OF, desTextView22.getId());

                // This mode always builds a single field, whatever the parameter type, set up like
                // type 2 in the plain mode.
                EditText newEditText9 = new EditText(context.getContext());

                // apply form constraints
                DateFormats.configureEditText(newEditText9);

                newEditText9.setLayoutParams(editTextParam9);
                newEditText9.setMaxWidth((int) MotionUtils.dpToPixels(getHost().getHostContext(), 100));
                newEditText9.setHint("000000");
                newEditText9.setHintTextColor(getHost().getHostContext().getResources().getColor(R.color.material_gray_500));

                // assign input type
                newEditText9.setInputType(getInputType());

                // focus handling
                newEditText9.setFocusableInTouchMode(true);
                newTextView22.requestFocus();

                newEditText9.getBackground().setColorFilter(context.getResources().getColor(R.color.material_gray_600), PorterDuff.Mode.SRC_ATOP);

                // assign search action to the last element
                if (!getHost().isLastItem(this))
                    newEditText9.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                parentLayout22.addView(newEditText9);

                // put previous data
                if (hasValue()) {
                    // As in the plain mode, the text is restored before TextChangeListener is
                    // added, so the restore is not reported as an edit.
                    newEditText9.setText(lastValue);
                }

                // capture data into model, resets flag
                TextWatcher validation99 = new TextChangeListener(1, this);
                newEditText9.addTextChangedListener(validation99);

                // capture done pressed
                newEditText9.setOnEditorActionListener(new MultiActionEditorListener(1, this));

                newEditText9.setId(View.generateViewId());
                inputField = newEditText9;
                newEditText9.requestFocus();


                // generate a new label for  unit if it exists
                if (!parameter.unit.isEmpty()) {

                    descriptionView = new TextView(context.getContext());
                    descriptionView.setText(parameter.unit);

                    // generate a new label for  unit
                    RelativeLayout.LayoutParams textViewParam99 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    textViewParam99.addRule(RelativeLayout.CENTER_VERTICAL);
                    // No null check is needed, because this mode always sets inputField just
                    // above.
                    textViewParam99.addRule(RelativeLayout.RIGHT_OF, inputField.getId());

                    descriptionView.setLayoutParams(textViewParam99);

                    // add to view
                    parentLayout22.addView(descriptionView);
                }


                Logger2.verbose("v", "prepareValidation");

                // assign validation for the value
                try {

                    DgmDispatcher validatorObj6 = new DgmDispatcher(getHost().getHostContext());

                    // Same validation setup as the plain mode, but with FieldValidationListener in
                    // mode 1. Errors are logged and toasted in the same way, and the row is still
                    // added.
                    validatorObj6.second = this.deviceParamHandler;

                    BaseValidator validationModule6 = validatorObj6.attachToTextView(parameter,
                            inputField);

                    // also add validation on form (can activate focus)
                    validationModule6.addListener(this.getHost().getValidationListener());

                    // track state to calc data completion of the form
                    validationModule6.addListener(new FieldValidationListener(this, 1));

                    // Enable validation via initiation
                    try {

                        validationModule6.notifyListeners();

                    } catch (Exception exc7) {
                        String errorMsg7 = "validation update error: " + exc7.getMessage();
                        Logger2.error("v", errorMsg7);

                        // show to user
                        Context contextView = getHost().getHostActivity();
                        ToastUtils.showToast(contextView, contextView.getString(R.string.general_error));
                    }

                } catch (Exception exc6) {
                    String errorMsg6 = "validation init error: " + exc6.getMessage();
                    Logger2.error("v", errorMsg6);

                    // show to user
                    Context contextView = getHost().getHostActivity();
                    ToastUtils.showToast(contextView, contextView.getString(R.string.general_error));
                }

                // add to container
                parentLayout3.addView(chunk8);

                // enable timer if exists
                if (deviceParamHandler != null) {
                    // refresh the timer
                    deviceParamHandler.active = true;
                    // Reactivates a controller that reset marked inactive and syncs it with the
                    // parameter.
                    deviceParamHandler.syncWith(parameter);
                }
        }
    }


    /**
     * Clears previous selection flags
     */
    public void cleanSelectedFlag() {

        // Unchecks every checked choice item of the bound parameter, so a parameter must be bound.
        // An empty item list leaves nothing to do.
        for (ChoiceItem item4: parameter.dataItems) {

            if (item4.isCheckedFlag()) {

                item4.setChecked(false);
            }
        }
    }
}
