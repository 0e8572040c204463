/*
 * Main-thread task that shows a built dialog and always records it under YES_NO, whatever the
 * dialog contains.
 */
package app.dialog;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

public final class ShowYesNoDialogTask implements Runnable {

    public final DialogManager manager;
    public final AlertDialog.Builder builder;

    public ShowYesNoDialogTask(DialogManager manager, AlertDialog.Builder builder) {
        this.manager = manager;
        this.builder = builder;
    }

    @Override
    public final void run() {
        Dialog dialog = builder.create();
        dialog.show();
        manager.activeDialogs.put(DialogType.YES_NO, dialog);
    }
}
