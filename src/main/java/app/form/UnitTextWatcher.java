/*
 * Watches a ParamInputPage's text and reports each change to the page through onDataChanged. In
 * mode 0 it also shows the unit time label only while the text matches the value the unit status
 * last held. Modes 1 and above only report the change, and all after-change and before-change
 * hooks do nothing.
 */
package app.form;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import app.unit.timer.UnitStatus;

public final class UnitTextWatcher implements TextWatcher {
    public final ParamInputPage owner;

    public UnitTextWatcher(ParamInputPage owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    public final int mode;

    private final void onEditableC(Editable $g) {
        // Do nothing.
    }

    private final void onEditableB(Editable $g) {
        // Do nothing.
    }

    private final void onEditableA(Editable $g) {
        // Do nothing.
    }

    /**
     * Used for modes other than 0 and 1; it does the same as onSequenceE.
     */
    private final void onSequenceD(int start, int before, int count, CharSequence s) {
        owner.onDataChanged();
    }

    private final void onSequenceE(int start, int before, int count, CharSequence s) {
        owner.onDataChanged();
    }

    private final void onSequenceF(int start, int before, int count, CharSequence s) {
        owner.onDataChanged();
        // Show the unit time only while the text matches the unit's old value:
        if( owner.unitView != null ) {
            if( owner.deviceParamHandler != null ) {
                UnitStatus status = owner.deviceParamHandler.unitStatus;
                // With no status the old value is "", so the label stays visible only while the
                // field is empty.
                String oldValue = (status == null) ? "" : status.lastValue;
                // Matching ignores case. For example, old value "98" keeps the label for text "98"
                // and hides it with GONE once the text becomes "985".
                if( ! oldValue.equalsIgnoreCase(s.toString()) ){
                    owner.unitView.setVisibility(View.GONE);
                    return;
                }
            }
            // Reached when the text matches, or when the page has no device handler, in which case
            // the label is always shown.
            owner.unitView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (mode) {
            case 0x00:
                UnitTextWatcher.this.onEditableA(s);
                break;

            case 0x01:
                UnitTextWatcher.this.onEditableB(s);
                break;

            default:
                UnitTextWatcher.this.onEditableC(s);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (mode) {
            case 0x00:
                break;

            case 0x01:
            default:
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (mode) {
            case 0x00:
                UnitTextWatcher.this.onSequenceF(start, before, count, s);
                break;

            case 0x01:
                UnitTextWatcher.this.onSequenceE(start, before, count, s);
                break;

            default:
                UnitTextWatcher.this.onSequenceD(start, before, count, s);
        }
    }
}
