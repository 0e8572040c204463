/*
 * Looks up the module's current activity when it runs and skips all work if none is attached. Kind
 * 0 only logs a playback-state result. Kind 1 finishes adding a message: on success it goes back,
 * on failure it shows the error text, and in both cases it records a NOTE_ADDED counter tagged
 * with the outcome. Any other kind logs a deletion, passes the error to each visible
 * VoiceNoteFragment and records NOTE_DELETED in the same way.
 */
package app.voice.listeners;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import app.analytics.recorder.EventRecorder;
import app.archive.Logger2;
import app.error.ServerError;
import app.analytics.AnalyticsCounter;
import app.util.ToastUtils;
import app.voice.VoiceNoteFragment;
import app.events.VoiceNoteEvent;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.voice.VNModule;
import com.dorsaza.commonlib.analytics.model.Event;
import com.dorsaza.commonlib.analytics.schema.Tag;

import java.util.List;

// Handles the completion of a VNModule request that only reports an error; kind selects the request.
public final class EventCallbackTask implements Runnable {

    public final int kind;

    public final VNModule module;

    public final ServerError error;

    public EventCallbackTask(VNModule module, ServerError serverError, int kind) {

        this.kind = kind;
        this.module = module;
        this.error = serverError;
    }

    @Override
    public final void run() {

        switch (kind) {
            case 0:
            {
                final BaseActivity activity = module.listener6;
                if (activity != null) {
                    Logger2.verbose("VNActivity", "onVNSetPlaybackState: error=" + error);
                }
                break;
            }
            case 1:
            {
                final ComponentActivity voiceNoteActivity = module.listener6;

                if (voiceNoteActivity != null) {
                    final ServerError error = this.error;

                    Logger2.verbose("VNActivity", "onVNMessageAdded: error=" + error);

                    // A null error means success, and triggering back navigation leaves the
                    // screen. A non-null error keeps the user on the screen and shows a toast with
                    // the text from formatMessage().
                    if (error == null) {
                        voiceNoteActivity.getOnBackPressedDispatcher().onBackPressed();
                    } else {
                        ToastUtils.showMessage(voiceNoteActivity, error.formatMessage());
                    }

                    final Event analyticsEvent = new AnalyticsCounter(VoiceNoteEvent.NOTE_ADDED);

                    // SUCCESS is TRUE exactly when error is null; a failed add, for example, is
                    // recorded with SUCCESS=FALSE.
                    analyticsEvent.addTag(Tag.SUCCESS, error == null ? "TRUE" : "FALSE");

                    EventRecorder.recordEvent(analyticsEvent);
                }
                break;
            }
            default:
            {
                final BaseActivity voiceNoteActivity = module.listener6;
                if (voiceNoteActivity != null) {

                    final ServerError error = this.error;

                    Logger2.verbose("VNActivity", "onVNMessageDeleted: error=" + error);

                    for (final Fragment fragment : (List<Fragment>) voiceNoteActivity.getFragments2()) {
                        // Hidden fragments are skipped, so a deletion result reaches only the
                        // fragments that are visible at the moment the task runs.
                        if (fragment != null && fragment instanceof VoiceNoteFragment && fragment.isVisible()) {
                            ((VoiceNoteFragment) fragment).onMessageDeleted(error);
                        }
                    }
                    final Event deletedEvent = new AnalyticsCounter(VoiceNoteEvent.NOTE_DELETED);
                    // The outcome is recorded once per run, after the fragments are notified,
                    // however many fragments received it.
                    deletedEvent.addTag(Tag.SUCCESS, error == null ? "TRUE" : "FALSE");
                    EventRecorder.recordEvent(deletedEvent);
                }
            }
        }

    }

}
