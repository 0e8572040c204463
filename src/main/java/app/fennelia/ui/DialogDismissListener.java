/*
 * Clears the owner's pendingDialog when the dialog is dismissed, dropping the fragment's reference
 * to it.
 */
package app.fennelia.ui;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final DeviceListFragment owner;

    public DialogDismissListener(DeviceListFragment owner) {
        this.owner = owner;
    }

    @Override
	public final void onDismiss(DialogInterface dialog) {

        owner.pendingDialog = null;

    }

}
