/*
 * Reads the module's listener6 when it runs, not when it is built, and forwards the boolean to
 * that activity. If no activity is attached at that moment, nothing happens. Kind 0 sets the
 * physical-delete flag, kind 1 only logs the change, and any other kind sets the recording state.
 */
package app.voice.listeners;

import app.archive.Logger2;

import com.dorsaza.app.digistatmobile.modules.voice.VNActivity;
import com.dorsaza.app.digistatmobile.modules.voice.VNModule;

// Forwards a boolean VNModule callback to the attached activity; kind selects which one.
public final class BooleanCallbackTask implements Runnable {
    public final boolean flag;

    public final int kind;

    public final VNModule module;

    public BooleanCallbackTask(VNModule module, boolean flag, int kind) {

        this.kind = kind;
        this.module = module;
        this.flag = flag;
    }

    @Override
    public final void run() {

        switch (kind) {
            case 0:
            {
                final VNActivity voiceNoteActivity = module.listener6;
                if(voiceNoteActivity != null) {
                    voiceNoteActivity.setPhysicalDelete(flag);
                }
                break;
            }
            case 1:
            {
                final VNActivity voiceNoteActivity = module.listener6;
                if(voiceNoteActivity != null) {
                    // This branch writes a log line only while an activity is attached, and it
                    // leaves the activity's state unchanged.
                    Logger2.verbose("VNActivity", "onVNPhysicalDeleteChange: " + flag);
                }
                break;
            }
            default:
            {
                final VNActivity voiceNoteActivity = module.listener6;
                if(voiceNoteActivity != null) {
                    voiceNoteActivity.setRecording(flag);
                }
            }
        }

    }

}
