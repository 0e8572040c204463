/*
 * Click handler shared by the note screen's buttons, with the behavior picked by the index fixed
 * at construction. Index 0 asks for confirmation before discarding. Index 1 validates the owner's
 * recording data and starts saving it in the background. Every other index triggers the activity's
 * back navigation. The owner fragment supplies the activity, the note data and the recording
 * session.
 */
package app.voice;

import android.view.View;

import app.archive.Logger2;

import app.analytics.recorder.RecorderTask;

import app.vitals.row.CallbackDispatcher;

import app.voice.data.NoteData;

import app.voice.media.CountdownTimer;

import app.util.ToastUtils;

import com.dorsaza.app.digistatmobile.R;

import java.util.Locale;

/**
 * This class handles the buttons of the Note recording.
 *
 *  0 - asks to discard the note
 *  1 - saves the note (an error is shown if the note is not valid)
 *  other - returns back
 *
 */
public final class NoteButtonListener implements View.OnClickListener {

    public final int index;
    public final VoiceRecordFragment owner;

    @Override
    public final void onClick(final View v) {
        switch(index) {
            case 0:
                // The dispatcher gets this listener with code 20, so the discard happens in that
                // callback, not here.
                owner.activity.connectionHelper
                        .showConfirmDialog(
                                owner.getString(R.string.SYS_DISCARD_NOTE),
                                new CallbackDispatcher(20, this)
                        );
                break;
            case 1:
                final NoteData localData = owner.recordingData;

                // The recording time is narrowed to int before validation, so the stored duration
                // is the value isValid sees.
                localData.duration = (int) owner.recordingSession.recordingTime;

                Logger2.verbose("f", "save::onClick: note=" + localData);

                if(owner.recordingData.isValid()) {
                    owner.activity.connectionHelper.showGenericSpinnerDialog(15000, owner.getString(R.string.SYS_WAIT_SAVING));

                    // conclude the recording session
                    final CountdownTimer session = owner.recordingSession;
                    // A recording that is still running is only logged, and saving goes ahead
                    // anyway.
                    if(session.recording) {
                        Logger2.warn("e", "concludeSession: WARN: isRecording!");
                    }
                    final VoiceRecordFragment listener = session.completionListener;
                    Logger2.verbose("e", String.format(Locale.getDefault(),
                            "concludeSession: frames=%d, recordingTime=%d, listenerCompletion=%s",
                            session.partPaths.size(), session.recordingTime,
                            listener == null ? "null" : listener.getClass().getSimpleName()));
                    // The save work runs in a RecorderTask for the session, which reports to the
                    // session's completion listener.
                    new RecorderTask(session, session.completionListener).execute();
                } else {
                    /* inform the user with a error message */
                    ToastUtils.showToast(owner.activity, owner.getString(R.string.VOICE_NOTE_ERROR));
                }
                break;
            default:
                // returns to VNActivity
                if(owner.activity != null) {
                    // Skipped when the fragment is detached and its activity is null.
                    owner.activity.getOnBackPressedDispatcher().onBackPressed();
                }
                break;
        }
    }

    public NoteButtonListener(VoiceRecordFragment owner, final int index) {
        this.index = index;
        this.owner = owner;
    }
}
