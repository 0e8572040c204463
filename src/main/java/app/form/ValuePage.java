/*
 * One form value shown in one of two layouts, chosen by type. Type 0 is a checkbox whose value is
 * "true" or "false". Every other type is a date field whose value is a string of seconds since the
 * epoch, set through the now, clear and pick buttons. render builds the row and keeps its input
 * view in input, refresh copies the checkbox state back into lastValue, and updateFromScoreValue
 * maps incoming checkbox values to the same two strings.
 */
package app.form;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.view.ViewCompat;

import com.dorsaza.app.digistatmobile.R;

import app.archive.Logger2;
import app.clicks.ClickDispatcher;
import app.content.model.Measurement;
import app.motion.MotionUtils;
import app.ui.util2.CountdownTimer;
import app.ui.util2.DateUtils2;
import app.vitalsigns.DateFormats;
import app.vitalsigns.dataset.VSDatasetFragment;

public final class ValuePage extends BasePage {

    /**
     * Set by render; FieldClickListener and DateSetListener write into it as an EditText, while
     * refresh reads it as a checkbox.
     */
    public TextView input; // edit text or checkbox
    /**
     * 0 selects the checkbox layout; any other number selects the date field.
     */
    public final int type;
    public CountdownTimer timer;

    public ValuePage(final int id, int type) {
        super(id);
        this.type = type;
    }

    private final void init() {

    }

    @Override
    public void bindParameter(Measurement parameter) {

        switch (this.type) {

            case 0:
                super.bindParameter(parameter);
                // Dropping the previous checkbox keeps refresh from reading a view from an earlier
                // binding until render sets a new one.
                this.input = null;
                break;

            default:
                super.bindParameter(parameter);
                break;
        }
    }

    @Override
    public final void refresh() {

        switch (this.type) {

            case 0:
                // Only a page marked changed copies the box, so an untouched checkbox keeps the
                // value it was loaded with; with no checkbox rendered, lastValue is left as it is.
                if (this.changed) {
                    AppCompatCheckBox checkBox = (AppCompatCheckBox) this.input;
                    if (checkBox != null) {
                        boolean value = checkBox.isChecked();
                        Logger2.debug("d", "setLastValue: " + value + "  (previous: " + this.lastValue + ")");
                        // Stored as the same "true" or "false" strings that render and
                        // updateFromScoreValue use.
                        this.lastValue = value ? "true" : "false";
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean updateFromScoreValue(String item, String value, String inputValue, String paramTimestamp, String sdId) {

        switch (this.type) {

            case 0:
                Logger2.verbose("h", "updateFromScoreValue: id=" + item + ", value=" + value + ", inputvalue=" + inputValue + ", paramtimestamp=" + paramTimestamp);
                // "1" or "true" and "0" or "false" are accepted in any letter case; e.g. "TRUE"
                // stores "true" as both original and last value, so the page does not count as
                // changed.
                if (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("true")) {
                    this.setOriginalValue("true");
                    this.setLastValue("true");
                } else if (value.equalsIgnoreCase("0") || value.equalsIgnoreCase("false")) {
                    this.setOriginalValue("false");
                    this.setLastValue("false");
                }
                // Any other value is ignored but still reported as handled, so the base class
                // never sees checkbox values.
                return true;

            default:
                break;
        }

        // Only date fields fall through to the base class.
        return super.updateFromScoreValue(item, value, inputValue, paramTimestamp, sdId);
    }

    @Override
    public final void render(VSDatasetFragment parent, View item) {

        switch (this.type) {

            default:  // date field with now, clear and pick buttons

                Logger2.verbose("h", "renderPage");
                LinearLayout container = item.findViewById(R.id.vitalsDatasetLayout);
                View view = parent.getActivity().getLayoutInflater().inflate(R.layout.dataset_impression_layout, container, false);
                // Button modes as FieldClickListener handles them: nowButton (0) stores the
                // current time, clear_button (1) empties the value, and edit_button (2) opens the
                // date picker.
                ImageButton pick = view.findViewById(R.id.edit_button);
                pick.setOnClickListener(new FieldClickListener(this, 2));
                ImageButton clear = view.findViewById(R.id.clear_button);
                clear.setOnClickListener(new FieldClickListener(this, 1));
                ImageButton nowButton = view.findViewById(R.id.nowButton);
                nowButton.setOnClickListener(new FieldClickListener(this, 0));

                // The value view goes into the secondaryInterface area, to the right of the
                // measurement title.
                RelativeLayout layout = view.findViewById(R.id.secondaryInterface);
                TextView textview = (TextView) view.findViewById(R.id.measurement_title);

                TextView candidate = new TextView(parent.getContext());

                RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
                labelParams.addRule(RelativeLayout.RIGHT_OF, textview.getId());

                candidate.setLayoutParams(labelParams);
                candidate.setText(this.parameter.sdId);
                candidate.setTextColor(parent.getContext().getResources().getColor(R.color.light_grey));
                int labelGeneratedId = View.generateViewId();
                candidate.setId(labelGeneratedId);

                // The date text is 150 dp wide, converted to pixels for the host's screen density.
                int widthInPixelsForTenantId = (int) MotionUtils.dpToPixels(getHost().getHostContext(), 150.0F);
                RelativeLayout.LayoutParams lpForTenantId = new RelativeLayout.LayoutParams(
                        widthInPixelsForTenantId,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lpForTenantId.addRule(RelativeLayout.CENTER_VERTICAL);
                lpForTenantId.addRule(RelativeLayout.RIGHT_OF, textview.getId());
                // The inflated row joins the dataset layout before the text view is added to its
                // inner area.
                container.addView(view);

                final EditText editText = new EditText(parent.getContext());
                DateFormats.configureEditText(editText);
                editText.setLayoutParams(lpForTenantId);
                editText.setHintTextColor(getHost().getHostContext().getResources().getColor(R.color.grey4));
                editText.getBackground().setColorFilter(parent.getResources().getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                // Disabled, so the date can change only through the three buttons, which keep the
                // value in seconds.
                editText.setEnabled(false);
                layout.addView(editText);
                int blaGeneratedId = View.generateViewId();
                editText.setId(blaGeneratedId);
                // Kept so the button listeners can write the formatted date into this view.
                this.input = editText;
                // A field without a value stays blank and shows only its hint.
                if (this.hasValue()) {
                    editText.setText(getDisplayValue());
                }
                break;

            case 0: // checkbox
            {
                // An empty or missing value starts as "false", so the unchecked box and the stored
                // value agree from the first showing.
                if (this.lastValue == null || this.lastValue.isEmpty()) {
                    this.setLastValue("false");
                }
                LinearLayout layout2 = item.findViewById(R.id.vitalsDatasetLayout);
                View viewCheckbox = parent.getActivity().getLayoutInflater().inflate(R.layout.dataset_check_box_layout, layout2, false);
                RelativeLayout layoutCheckbox = viewCheckbox.findViewById(R.id.secondaryInterface);
                TextView textviewCheckbox = (TextView) viewCheckbox.findViewById(R.id.measurement_title);

                TextView labelCheckbox = new TextView(parent.getContext());

                RelativeLayout.LayoutParams relPar = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                relPar.addRule(RelativeLayout.CENTER_VERTICAL);
                relPar.addRule(RelativeLayout.RIGHT_OF, textviewCheckbox.getId());

                labelCheckbox.setLayoutParams(relPar);
                labelCheckbox.setText(this.parameter.sdId);
                labelCheckbox.setTextColor(parent.getContext().getResources().getColor(R.color.light_grey));
                labelCheckbox.setId(View.generateViewId());
                RelativeLayout.LayoutParams parValueEditText = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                parValueEditText.addRule(RelativeLayout.CENTER_VERTICAL);
                parValueEditText.addRule(RelativeLayout.RIGHT_OF, textviewCheckbox.getId());
                final AppCompatCheckBox checkbox = new AppCompatCheckBox(parent.getContext());

                // One tint is used while the box is disabled and another while it is enabled.
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled}, //disabled
                                new int[]{android.R.attr.state_enabled} //enabled
                        },
                        new int[]{
                                Color.parseColor("#000000"), //disabled
                                Color.parseColor("#7E57C2") //enabled
                        }
                );

                ViewCompat.setBackgroundTintList(checkbox, colorStateList);
                checkbox.setLayoutParams(parValueEditText);
                layoutCheckbox.addView(checkbox);
                // Clicks on the box go through ClickDispatcher mode 4 with this page.
                checkbox.setOnClickListener(new ClickDispatcher(4, this));

                // Any stored value other than "true", in any letter case, leaves the box
                // unchecked.
                if (this.lastValue != null && !this.lastValue.isEmpty()) {
                    if (this.lastValue.equalsIgnoreCase("true")) {
                        checkbox.setChecked(true);
                    } else {
                        checkbox.setChecked(false);
                    }
                }

                int checkboxGeneratedId = View.generateViewId();
                // The id is set before the unit label's RIGHT_OF rule, which reads
                // checkbox.getId() at the moment the rule is added.
                checkbox.setId(checkboxGeneratedId);
                this.input = checkbox;

                // A unit label is added only when the parameter has a non-empty unit.
                if (!this.parameter.unit.isEmpty()) {
                    TextView unitTextView = new TextView(parent.getContext());
                    unitTextView.setText(this.parameter.unit);
                    RelativeLayout.LayoutParams lpForUnit = new RelativeLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    lpForUnit.addRule(RelativeLayout.CENTER_VERTICAL);
                    lpForUnit.addRule(RelativeLayout.RIGHT_OF, checkbox.getId());
                    unitTextView.setLayoutParams(lpForUnit);
                    layoutCheckbox.addView(unitTextView);
                }
                // The row joins the dataset layout only after the checkbox and unit label are in
                // place.
                layout2.addView(viewCheckbox);
            }
            break;
        }
    }

    /**
     * Formats lastValue, a string of seconds, through DateUtils2 with the host context. An empty
     * or null value gives "", and a non-numeric one also gives "" after logging a warning.
     */
    public String getDisplayValue() {
        if (this.lastValue != null && !this.lastValue.isEmpty()) {
            try {
                long dateValue = Long.valueOf(this.lastValue);
                return DateUtils2.formatDate(getHost().getHostContext(), dateValue);
            } catch (Exception ex) {
                Logger2.warn("h", "Invalid string, not a timestamp: " + this.lastValue);
            }
        }
        return "";
    }
}
