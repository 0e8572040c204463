/*
 * Dialog dismiss listener that clears the activity's activeDialog field when the dialog it is
 * attached to is dismissed. Types 0 to 10 and the default branch all make the same assignment, so
 * the type value does not change the outcome. The listener ignores the DialogInterface argument
 * and does not compare it with the stored dialog before nulling the field.
 */
package app.diary2;

import android.content.DialogInterface;

import com.dorsaza.app.digistatmobile.modules.diary.DRActivity;

public final class DismissClearer implements DialogInterface.OnDismissListener {
    /**
     * Activity whose activeDialog is reset. It must be non-null, because onDismiss dereferences it
     * without a check.
     */
    public final DRActivity activity;
    /**
     * Used only to choose a switch branch; every branch performs the same assignment.
     */
    public final int type;

    public DismissClearer(DRActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch(this.type) {
            case 0: {
                this.activity.activeDialog = null;
                return;
            }
            case 1: {
                this.activity.activeDialog = null;
                return;
            }
            case 2: {
                this.activity.activeDialog = null;
                return;
            }
            case 3: {
                this.activity.activeDialog = null;
                return;
            }
            case 4: {
                this.activity.activeDialog = null;
                return;
            }
            case 5: {
                this.activity.activeDialog = null;
                return;
            }
            case 6: {
                this.activity.activeDialog = null;
                return;
            }
            case 7: {
                this.activity.activeDialog = null;
                return;
            }
            case 8: {
                this.activity.activeDialog = null;
                return;
            }
            case 9: {
                this.activity.activeDialog = null;
                return;
            }
            case 10: {
                this.activity.activeDialog = null;
                return;
            }
            default: {
                this.activity.activeDialog = null;
                return;
            }
        }
    }
}
