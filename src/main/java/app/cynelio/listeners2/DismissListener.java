/*
 * Dismiss callback for dialogs shown by a BMActivity. Whatever the mode, including values above 3,
 * onDismiss sets activity.activeDialog to null, so the activity stops referring to the closed
 * dialog. The mode only selects a switch branch and changes nothing in the outcome.
 */
package app.cynelio.listeners2;

import android.content.DialogInterface;

import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final BMActivity activity;
    public DismissListener(BMActivity activity, int mode) {
        this.mode     = mode;
        this.activity = activity;
    }
    @Override
    public final void onDismiss(DialogInterface dialog) {
        BMActivity activity = this.activity;
        switch (mode) {
            case 0:
            activity.activeDialog = null;
            return;
            case 1:
            activity.activeDialog = null;
            return;
            case 2:
            activity.activeDialog = null;
            return;
            case 3:
            activity.activeDialog = null;
            return;
            default:
            activity.activeDialog = null;
            return;
        }
    }
}
