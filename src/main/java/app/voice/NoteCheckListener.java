/*
 * Mirrors the checkbox state into the owner's note data as its urgent flag on every change.
 */
package app.voice;

import android.widget.CompoundButton;

/**
 * The class handles the checkbox of the voice note.
 *
 */

public final class NoteCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final VoiceRecordFragment owner;

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Reads the owner's note data at each change, so that data must already be set.
        owner.recordingData.urgent = isChecked;
    }

    public NoteCheckListener(VoiceRecordFragment owner) {
        this.owner = owner;
    }
}
