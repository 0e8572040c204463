/*
 * Dialog dismiss listener that tells the CCActivity it was built with that its dialog has closed;
 * the type only chooses a switch branch, and every branch, including the default, makes the same
 * onDialogClosed call.
 */
package app.cdss;

import android.content.DialogInterface;

import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity;

public final class CcDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Any int is accepted, since values other than 0 to 2 fall to the default branch.
     */
    public final int type;

    public final CCActivity activity;

    public CcDismissListener(CCActivity cCActivity, int i) {
        this.type = i;
        this.activity = cCActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.type) {
            case 0:
                this.activity.onDialogClosed();
                break;
            case 1:
                this.activity.onDialogClosed();
                break;
            case 2:
                this.activity.onDialogClosed();
                break;
            default:
                this.activity.onDialogClosed();
                break;
        }
    }
}
