/*
 * Handles a cancelled dialog for a DateRangePicker. It logs the cancel under the picker's tag,
 * clears the picker's loading flag, and then tells the stored ClickAction2 that nothing was
 * selected.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import app.callbacks3.ClickAction2;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final DateRangePicker owner;
    public final ClickAction2 callback;

    public DialogCancelListener(DateRangePicker datePickerDialog, ClickAction2 clickAction) {
        this.owner = datePickerDialog;
        this.callback = clickAction;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        DateRangePicker owner = this.owner;
        androidx.savedstate.SavedStateHelpers.logInfo("CancelListener", 0, owner.logTag, new Object[0]);
        // Cleared before the callback runs, so code reached from onNoSelection already sees the
        // picker as not loading.
        owner.loading = false;
        this.callback.onNoSelection();
    }
}
