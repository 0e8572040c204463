/*
 * Item-selected handler for two spinners on the note screen, chosen by kind. Kind 0 copies the
 * selected subject name into the note data, and any other kind maps the position to a validity
 * value. Clearing the selection empties the matching field.
 */
package app.voice;

import android.view.View;
import android.widget.AdapterView;

import app.archive.Logger2;

/**
 * The Subject field selector & Validity mins selector.
 *
 */

public final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {

    public final int kind;
    public final VoiceRecordFragment owner;

    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        switch(kind) {
            case 0:
                Logger2.verbose("f", "SubjSelect " + position);
                // The position indexes subjectNames directly, so that list must be in the
                // spinner's order and at least as long.
                owner.recordingData.subject = (String) owner.subjectNames.get(position);
                break;
            default:
                Logger2.verbose("f", "ValiditySelect " + position);
                // Positions map to fixed values stored as decimal strings; for example, position 6
                // gives 60*8, stored as "480". Positions above 9 leave the previous validity
                // unchanged.
                switch(position) {
                    case 0: owner.recordingData.validity = Integer.toString(0); break;
                    case 1: owner.recordingData.validity = Integer.toString(30); break;
                    case 2: owner.recordingData.validity = Integer.toString(60); break;
                    case 3: owner.recordingData.validity = Integer.toString(60*2); break;
                    case 4: owner.recordingData.validity = Integer.toString(60*3); break;
                    case 5: owner.recordingData.validity = Integer.toString(60*4); break;
                    case 6: owner.recordingData.validity = Integer.toString(60*8); break;
                    case 7: owner.recordingData.validity = Integer.toString(60*12); break;
                    case 8: owner.recordingData.validity = Integer.toString(60*24); break;
                    case 9: owner.recordingData.validity = Integer.toString(60*24*2); break;
                }
                break;
        }
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
        switch(kind) {
            case 0:
                Logger2.verbose("f", "SubjSelect null");
                // An empty string, not null, marks that nothing is selected.
                owner.recordingData.subject = "";
                break;
            default:
                Logger2.verbose("f", "ValiditySelect null");
                owner.recordingData.validity = "";
                break;
        }
    }

    public SpinnerSelectListener(VoiceRecordFragment owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
