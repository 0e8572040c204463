/*
 * Main-thread task that creates and shows an OK-only dialog, then records it under its type in the
 * manager's map.
 */
package app.dialog;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

public final class ShowDialogTask implements Runnable {

    public final DialogManager manager;
    public final AlertDialog.Builder builder;
    public final DialogType type;

    public ShowDialogTask(DialogManager manager, AlertDialog.Builder builder,
                          DialogType type) {
        this.manager = manager;
        this.builder = builder;
        this.type = type;
    }

    @Override
    public final void run() {
        try {
            Dialog dialog = builder.create();
            dialog.show();
            // The dialog is recorded only after show succeeds; any exception is printed, and the
            // type stays free for another try.
            manager.activeDialogs.put(type, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
