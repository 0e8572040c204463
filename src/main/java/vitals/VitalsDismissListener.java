/*
 * Clears the activity's dialog reference when a dialog closes: kinds 0 and 1 both reset
 * currentDialog, while any other kind resets audioDialog, so the kind given at construction
 * decides which reference is cleared.
 */
package vitals;

import android.content.DialogInterface;

import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity;

public final class VitalsDismissListener implements DialogInterface.OnDismissListener {

    public final VTActivity activity;
    public final int kind;

    public VitalsDismissListener(final VTActivity activity, int kind) {

        this.kind = kind;

        this.activity = activity;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {

        switch (this.kind) {

            case 0: {

                this.activity.currentDialog = null;
            }
            break;

            case 1: {

                this.activity.currentDialog = null;
            }
            break;

            default: {

                this.activity.audioDialog = null;
            }
            break;
        }
    }
}
