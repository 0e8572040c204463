/*
 * Shows one measurement as two text fields split by a slash and keeps them in step with the page's
 * stored value, which is a single string of the two texts joined by a vertical bar. render builds
 * the editors, restores a stored value into them, and hooks up watchers and validators.
 * PairTextWatcher then calls onDataChanged, which compares each field with its half of the
 * reference value through $altTest. refresh writes the joined text back through setLastValue.
 * firstInput and secondInput are shared by all these methods and stay null until render builds the
 * editors.
 */
package app.form;

import com.dorsaza.app.digistatmobile.R;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.content.model.Measurement;
import app.dgm.util.DgmDispatcher;
import common.ToastUtils;
import app.vitalsigns.DateFormats;
import app.vitalsigns.dataset.VSDatasetFragment;
import app.vitalsigns.dataset.VitalSignsBaseFragment;
import ui.validation.BaseValidator;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Component UI that used for displaying double text fields (slash strings).
 */
public final class SlashFieldPage extends BasePage {
    /**
     * Set only by render, and only when the parameter's type code maps to 9; null before then.
     */
    public EditText firstInput;
    public EditText secondInput;
    public TextView separator;
    public String firstValue;
    public String secondValue;

    public SlashFieldPage(int $i) {
        super($i);
    }

    /**
     * Reset text fields.
     */
    @Override
    public final void bindParameter(Measurement item) {
        // Dropping the old editors means a refresh before the next render stores "|" rather than
        // reading views bound to the previous item.
        super.bindParameter(item);
        this.firstInput = null;
        this.secondInput = null;
    }

    @Override
    public final void onDataChanged() {
        // The || short-circuits, so $altTest on the second field runs only when the first field is
        // unchanged.
        super.setChanged($altTest(this.firstInput, 0x00) || $altTest(this.secondInput, 0x01));
    }

    @Override  // Override: control multi text input
    public final boolean hasValue() {
        // "|" is what refresh stores when both fields are empty or missing, so it counts as no
        // value, just like null or an empty string.
        return this.lastValue != null && ! this.lastValue.isEmpty() && ! this.lastValue.equalsIgnoreCase("|");
    }

    @Override
    public final void refresh() {
        // Builds first + "|" + second. For example, "120" and "80" give "120|80", and an empty or
        // missing first editor with "80" in the second gives "|80".
        String tmp = (this.firstInput != null) ?
                this.firstInput.getText().toString() : "";

        tmp += "|";
        tmp = (this.secondInput != null) ?
                new StringBuilder(tmp).append(this.secondInput.getText().toString()).toString() : tmp;
        super.setLastValue(tmp);
    }

    @Override // Override: generate fields
    public final void render(VSDatasetFragment $activity, View layout) {
        // Inflates a measurement_item row and adds the editors to its itemContainer. The row is
        // appended to datasetView only at the very end, after validation has been wired, even if
        // that wiring failed.
        ViewGroup view = (LinearLayout) layout.findViewById(R.id.datasetView);
        LayoutInflater inflater = $activity.getActivity().getLayoutInflater();
        View component_view =
                inflater.inflate(R.layout.measurement_item, view, false);
        RelativeLayout component_layout = component_view.findViewById(R.id.itemContainer);
        TextView labelView = component_view.findViewById(R.id.textViewEventLabel);
        TextView unitView = new TextView($activity.getContext());
        RelativeLayout.LayoutParams unitParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        unitParams.addRule(RelativeLayout.CENTER_VERTICAL);
        unitParams.addRule(RelativeLayout.RIGHT_OF, labelView.getId());
        unitView.setLayoutParams(unitParams);
        unitView.setText(this.parameter.sdId);
        unitView.setTextColor($activity.getContext().getResources().getColor(R.color.placeholder_text_light));
        unitView.setId(View.generateViewId());
        // **************************** Editor ****************************
        final RelativeLayout.LayoutParams INPUT_PARAMS = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        INPUT_PARAMS.addRule(RelativeLayout.CENTER_VERTICAL);
        INPUT_PARAMS.addRule(RelativeLayout.RIGHT_OF, labelView.getId());
        // **************************** Editor ****************************
        if( ViewUtils.typeOf(this.parameter.typeCode) == 9 ) {
            // Editor view is composed of three components: [input1] [slash] [input2]
            final EditText INPUT_A = new EditText($activity.getContext());
            // This branch runs only when the type code maps to 9; otherwise both inputs stay null
            // and no editor is added.
            DateFormats.configureEditText(INPUT_A);
            final EditText INPUT_B = new EditText($activity.getContext());
            DateFormats.configureEditText(INPUT_B);
            final TextView SPACER = new TextView($activity.getContext());
            // Unique ID:
            INPUT_A.setId(View.generateViewId());
            INPUT_B.setId(View.generateViewId());
            SPACER.setId(View.generateViewId());
            // Style text fields:
            $styleInput($activity, INPUT_PARAMS, INPUT_A);
            SPACER.setText("/");
            RelativeLayout.LayoutParams spacerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            spacerParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // Chains the row left to right: label, first input, slash, second input, each placed
            // RIGHT_OF the one before. The ids assigned above must exist before these rules are
            // built.
            spacerParams.addRule(RelativeLayout.RIGHT_OF, INPUT_A.getId());
            SPACER.setLayoutParams(spacerParams);
            final RelativeLayout.LayoutParams B_PARAMS = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            B_PARAMS.addRule(RelativeLayout.CENTER_VERTICAL);
            B_PARAMS.addRule(RelativeLayout.RIGHT_OF, SPACER.getId());
            $styleInput($activity, B_PARAMS, INPUT_B);
            // Setup editor:
            INPUT_A.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // Move on to the next page unless this is the last one:
            if( (this.getHost().items.size() - 1) != this.index ){
                // Reached unless this page is the last one. For example, with 5 items the page at
                // index 4 leaves the second field's IME action at its default instead of Next.
                INPUT_B.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
            component_layout.addView(INPUT_A);
            component_layout.addView(SPACER);
            component_layout.addView(INPUT_B);
            // ** EDIT MODE **************************************************************************
            if( this.lastValue != null && ! this.lastValue.isEmpty() ) {
                // split without a limit drops trailing empty parts. So "120|80" gives two parts;
                // "120|" gives one part, fills only the first field and logs a warning; and "|"
                // gives none, leaving both fields empty with a warning.
                String processed[] = this.lastValue.split("\\|");
                if( processed.length == 2 ){ // Set current value
                    INPUT_A.setText(processed[0]);
                    INPUT_B.setText(processed[1]);
                }
                else {
                    if (processed.length == 1) {
                        INPUT_A.setText(processed[0]);
                    }
                    Logger2.warn("p", "renderPage: invalid values! " + this.parameter);
                }
            }  // End datasets edit
            // ***************************************************************************************
            // Track changes in both text fields:
            INPUT_A.addTextChangedListener(new PairTextWatcher(SlashFieldPage.this, 0));
            // Watchers are attached only after the stored text is restored, so filling the fields
            // in edit mode does not fire onDataChanged.
            INPUT_B.addTextChangedListener(new PairTextWatcher(SlashFieldPage.this, 1));
            this.firstInput = INPUT_A;
            // Focus on the first component:
            this.firstInput.setFocusableInTouchMode(true);
            this.firstInput.requestFocus();
            this.secondInput = INPUT_B;
        }
        // Append unit view:
        if( ! this.parameter.unit.isEmpty() ) {
            // The unit label is placed right of the second input, so this step relies on
            // secondInput having been set by the branch above.
            TextView tmpText = new TextView($activity.getContext());
            tmpText.setText(this.parameter.unit);
            RelativeLayout.LayoutParams tmpParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tmpParams.addRule(RelativeLayout.CENTER_VERTICAL);
            tmpParams.addRule(RelativeLayout.RIGHT_OF, this.secondInput.getId());
            tmpText.setLayoutParams(tmpParams);
            component_layout.addView(tmpText);
        }
        // ******************************************************************************************
        try {
            // The dispatcher returns validators bound to both editors. Each reports to the host's
            // shared listener and to a mode 0 ComponentValidationListener, which marks this page's
            // error display and valid flag.
            DgmDispatcher dispatcher = new DgmDispatcher(getHost().getHostContext());
            ArrayList<? extends BaseValidator> validators =
                    dispatcher.attachToDualEditTextView(this.parameter,
                            this.firstInput, this.secondInput);
            for (BaseValidator item : validators) {
                item.addListener(getHost().getValidationListener());
                item.addListener(new ComponentValidationListener(SlashFieldPage.this, item, 0x00));
                // A failure in one validator is logged and shown as a toast, but the loop goes on,
                // so later validators are still wired.
                try {
                    // Runs each validator once on the restored text, so valid and the error
                    // display are set before the user edits.
                    item.notifyListeners();  // Validate initial values.

                } catch (Exception error) {
                    Logger2.error("p", "validation update error: " + error.getMessage());
                    Context context = getHost().getHostContext();
                    ToastUtils.showToast(context, context.getString(R.string.error_internal));
                }
            }
        } catch (Exception error) {
            // Reached when the dispatcher or listener setup throws; the row is still added below,
            // possibly without validators.
            Logger2.error("p", "validation init error: " + error.getMessage());
            Context context = getHost().getHostContext();
            ToastUtils.showToast(context, context.getString(R.string.error_internal));
        }
        view.addView(component_view);
    }

    /**
     * Check if a slash field has changed.
     */
    public final boolean $altTest(EditText input, int spacer) {
        // Main values are original or new ones? Original for edit mode:
        String localValue = (this.editMode) ?
                (this.hasOriginalValue()) ?
                        this.originalValue : "" : this.hasValue() ?
                        this.lastValue : "";

        // spacer picks the half: 0 for the first field, 1 for the second. The reference is the
        // original value in edit mode and the last stored value otherwise, and "" when that value
        // is absent. The -1 limit keeps trailing empty parts, so "120|" splits into "120" and "",
        // and the second field is compared with "". A reference that does not split into two
        // parts, such as "", is logged and compared whole; reference "" with an empty field means
        // unchanged.
        String[] buffer = localValue.split("\\|", -1);
        if (buffer.length == 2) {
            localValue = buffer[spacer];
        }
        else {
            Logger2.warn("p", String.format(Locale.getDefault(),
                    "_hasChanged: WARN: Invalid previous value in edit text component #%d: [%s]", spacer, this.lastValue));
        }
        // Return 'true' if any value changed:
        boolean flag = ! localValue.equals(input.getText().toString());
        Logger2.verbose("p", String.format("_hasChanged: %s --- previous value=[%s], current value=[%s], original value=[%s]",
                flag,
                localValue,
                input.getText(),
                this.originalValue));
        // True when the field's text differs exactly, case included, from its half of the
        // reference.
        return flag;
    }

    /**
     * Configure new input field style.
     */
    public final void $styleInput(VitalSignsBaseFragment $activity, RelativeLayout.LayoutParams params,
                             EditText input) {
        // Both editors get this styling. The input type is whatever getInputType returns for this
        // page, and the hint is a fixed placeholder.
        input.setLayoutParams(params);
        input.setHint("000000");
        input.setHintTextColor(getHost().getHostContext().getResources().getColor(R.color.placeholder_text_alt));
        input.setTextColor(Color.BLACK);
        input.setInputType(this.getInputType());
        input.getBackground().setColorFilter($activity.getResources().getColor(R.color.dark_sky_blue), PorterDuff.Mode.SRC_ATOP);
    }
}
