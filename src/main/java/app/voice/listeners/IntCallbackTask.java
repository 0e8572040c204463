/*
 * Forwards an int to whichever activity is attached to the module when the task runs, and does
 * nothing if none is. Kind 0 sets the unlistened-message count. Kind 1 sets the validity. Any
 * other kind only logs the value as a validity.
 */
package app.voice.listeners;

import app.archive.Logger2;

import com.dorsaza.app.digistatmobile.modules.voice.VNActivity;
import com.dorsaza.app.digistatmobile.modules.voice.VNModule;

import java.util.Locale;

// Forwards an int VNModule callback to the attached activity; kind selects which one.
public final class IntCallbackTask implements Runnable {

    public final int kind;

    public final VNModule module;

    public final int value;

    public IntCallbackTask(VNModule module, int value, int kind) {

        this.kind = kind;
        this.module = module;
        this.value = value;
    }

    @Override
    public final void run() {

        switch (kind) {
            case 0:
            {
                final VNActivity activity = module.listener6;

                if (activity != null) {
                    activity.setUnlistenedCount(value);
                }

                break;
            }
            case 1:
            {
                final VNActivity activity = module.listener6;

                if (activity != null) {
                    // Kind 1 changes the activity's validity, while the default branch below only
                    // logs the same kind of value without applying it.
                    activity.setValidity(value);
                }

                break;
            }
            default:
            {
                final VNActivity listener = module.listener6;
                if(listener != null) {
                    // The value is formatted with the device's default locale, so the digits
                    // follow that locale's numbering.
                    Logger2.verbose("VNActivity", String.format(Locale.getDefault(), "onVNValidityChange: validity: %d", new Object[] { value }));
                }
            }
        }

    }

}
