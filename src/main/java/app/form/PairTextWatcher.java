/*
 * Forwards text edits in one half of a SlashFieldPage editor to the page's onDataChanged, which
 * recomputes whether the page has changed. The index records which half is watched: 0 for the
 * first input and 1 for the second, as render creates them. Both indexes reach onDataChanged only
 * from onTextChanged and run no other code.
 */
package app.form;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Edit text change listener used in slash field widgets.
 */
public final class PairTextWatcher implements TextWatcher {
    public final SlashFieldPage owner;

    public PairTextWatcher(SlashFieldPage owner, int mode) {
        this.index = mode;
        this.owner = owner;
    }

    public final int index;

    private final void onEditableChecked(Editable s) {
    }

    private final void onEditableUpdated(Editable s) {
    }

    /**
     * Runs once per text change, so the page's changed flag tracks the text as it is typed. The
     * position arguments are not used.
     */
    private final void onSequenceChanged(int start, int before, int count, CharSequence s) {
        owner.onDataChanged();
    }

    private final void onSequenceEdited(int start, int before, int count, CharSequence s) {
        owner.onDataChanged();
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (index) {
            case 0x00:
                PairTextWatcher.this.onEditableChecked(s);
                break;

            default:
                PairTextWatcher.this.onEditableUpdated(s);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (index) {
            case 0x00:
                break;

            default:
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (index) {
            case 0x00:
                PairTextWatcher.this.onSequenceChanged(start, before, count, s);
                break;

            default:
                PairTextWatcher.this.onSequenceEdited(start, before, count, s);
        }
    }
}
