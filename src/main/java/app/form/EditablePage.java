package app.form;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.collections.ViewUtils;
import app.content.model.ChoiceItem;
import app.recording.TextChangeListener;
import app.vitalsigns.DateFormats;
import app.vitalsigns.dataset.VSDatasetFragment;

import java.util.ArrayList;

/**
 * Choice rows followed by a free-text row. rowFlags holds 1 for a selected choice and 0 otherwise,
 * indexed like this.parameter.dataItems and rowViews.
 */
public final class EditablePage extends BasePage {
    public ArrayList rowViews;
    public ArrayList rowFlags;
    public EditText searchInput;
    public ImageView searchIcon;
    public String pendingHint;
    public int selectedIndex;
    public final int mode;

    public EditablePage(int i, int mode) {
        super(i);
        this.mode = mode;
    }

    /**
     * Runs only while active. Stores the free text as value, then an empty selection entry, then
     * each flagged choice's id. Each flag is mirrored into its choice's checked state. rowFlags
     * must not be longer than this.parameter.dataItems.
     */
    @Override
    public void refresh() {
        if (this.active) {
            setLastValue(this.searchInput.getText().toString());
            setLastIndex("");
            ArrayList flags = this.rowFlags;
            if (flags != null) {
                for (int i = 0; i < flags.size(); i++) {
                    if (((Integer) this.rowFlags.get(i)).intValue() == 1) {
                        setLastIndex(((ChoiceItem) this.parameter.dataItems.get(i)).id);
                        ((ChoiceItem) this.parameter.dataItems.get(i)).setChecked(true);
                    } else {
                        ((ChoiceItem) this.parameter.dataItems.get(i)).setChecked(false);
                    }
                }
            }
        }
    }

    @Override
    public void render(VSDatasetFragment fragment, View view) {
        // Rebuilt on every render so positions match the rows just inflated. refresh and the
        // row listeners rely on that order.
        this.rowViews = new ArrayList();
        this.rowFlags = new ArrayList();
        LinearLayout linearLayout = (LinearLayout) view.findViewById(2131298149);
        boolean hasSelection = false;
        for (int i = 0; i < this.parameter.dataItems.size(); i++) {
            View inflate = fragment.getActivity().getLayoutInflater().inflate(2131493400, linearLayout, false);
            RelativeLayout rowLayout = (RelativeLayout) inflate.findViewById(2131298253);
            ChoiceItem choiceItem = (ChoiceItem) this.parameter.dataItems.get(i);
            if (choiceItem.hasColor()) {
                try {
                    // Color.parseColor throws on a malformed string. The error is logged and the
                    // row keeps its layout background.
                    rowLayout.setBackgroundColor(Color.parseColor(choiceItem.color));
                } catch (Exception e) {
                    ViewUtils.logError("renderPage: Exception! ", e.getMessage(), "A");
                }
            }
            ((TextView) inflate.findViewById(2131298012)).setText(choiceItem.label);
            ((TextView) inflate.findViewById(2131296921)).setText(choiceItem.scoreText);
            linearLayout.addView(inflate);
            ImageView imageView = (ImageView) inflate.findViewById(2131297158);
            // The index passed here must match the positions in rowFlags and rowViews.
            rowLayout.setOnClickListener(new ItemSelectListener(this, i, 0));
            String savedChoice = this.lastIndex;
            // Initial selection: none when lastIndex is null or empty; a case-insensitive id
            // match before restore; each choice's checked flag after restore. Every path adds
            // exactly one flag, keeping rowFlags aligned.
            if (savedChoice == null || savedChoice.isEmpty()) {
                this.rowFlags.add(Integer.valueOf(0));
            } else if (!this.restored) {
                if (!this.lastIndex.equalsIgnoreCase(choiceItem.id)) {
                    this.rowFlags.add(Integer.valueOf(0));
                } else {
                    imageView.setImageResource(2131231653);
                    this.rowFlags.add(Integer.valueOf(1));
                    setLastIndex(choiceItem.id);
                    this.originalIndex = choiceItem.id;
                    hasSelection = true;
                }
            } else if (!choiceItem.isCheckedFlag()) {
                this.rowFlags.add(Integer.valueOf(0));
            } else {
                imageView.setImageResource(2131231653);
                this.rowFlags.add(Integer.valueOf(1));
                hasSelection = true;
            }
            this.rowViews.add(imageView);
        }
        View inputRow = fragment.getActivity().getLayoutInflater().inflate(2131493401, linearLayout, false);
        ((TextView) inputRow.findViewById(2131296921)).setText("");
        this.searchIcon = (ImageView) inputRow.findViewById(2131297158);
        this.searchIcon.setOnClickListener(new ToggleListener(this, 0));
        // Reset here and set again below: 0 when a choice is selected, 1 otherwise.
        this.selectedIndex = 0;
        EditText editText = (EditText) inputRow.findViewById(2131296864);
        DateFormats.configureEditText(editText);
        // 524288 is InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS.
        editText.setInputType(524288);
        editText.setHintTextColor(getHost().getHostContext().getResources().getColor(2131099809));
        editText.getBackground().setColorFilter(fragment.getResources().getColor(2131099804), PorterDuff.Mode.SRC_ATOP);
        editText.clearFocus();
        linearLayout.addView(inputRow);
        this.searchInput = editText;
        this.searchInput.setOnClickListener(new ToggleListener(this, 1));
        this.searchInput.addTextChangedListener(new TextChangeListener(2, this));
        // A selected choice clears the free text, its value and its default, and hides the
        // keyboard.
        if (hasSelection) {
            this.searchInput.setText("");
            // pendingHint is null until set, and "" after any render without a selection.
            this.searchInput.setHint(this.pendingHint);
            setLastValue("");
            setOriginalValue("");
            this.searchIcon.setImageResource(2131231652);
            this.selectedIndex = 0;
            this.searchInput.clearFocus();
            getHost().getVSActivity().hideKeyboard();
        } else {
            this.searchInput.setHint("");
            this.pendingHint = "";
            this.searchIcon.setImageResource(2131231653);
            this.selectedIndex = 1;
        }
        // With a selection, value was cleared just above, so the field stays blank. After restore
        // the field shows this.parameter.value instead of value.
        String currentValue = this.lastValue;
        if (currentValue == null || currentValue.isEmpty()) {
            this.searchInput.setText("");
        } else if (this.restored) {
            this.searchInput.setText(this.parameter.value);
        } else {
            this.searchInput.setText(this.lastValue);
        }
    }
}
