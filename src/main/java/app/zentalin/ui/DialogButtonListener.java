/*
 * Click handler for OperatorChoiceDialog: buttonId 0 reports a USER_CANCEL error to the dialog's
 * listener, and any other id reports the dialog's operator as success. Both paths then dismiss the
 * dialog, whether or not a listener is set.
 */
package app.zentalin.ui;

import android.view.View;

import app.archive.Logger2;
import app.dialog.ResultCallback;

import com.dorsaza.commonlib.exception.UMSError;

import java.util.Arrays;

public final class DialogButtonListener implements View.OnClickListener {
    public final int buttonId;
    public final OperatorChoiceDialog dialog;

    public DialogButtonListener(OperatorChoiceDialog operatorChoiceDialog, int i) {
        this.buttonId = i;
        this.dialog = operatorChoiceDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ResultCallback resultCallback;
        switch (this.buttonId) {
            case 0:
                OperatorChoiceDialog operatorChoiceDialog = this.dialog;
                resultCallback = operatorChoiceDialog.listener;
                if (resultCallback != null) {
                    resultCallback.onError(new UMSError("USER_CANCEL"));
                }
                operatorChoiceDialog.dismiss();
                return;
            default:
                OperatorChoiceDialog operatorChoiceDialog2 = this.dialog;
                resultCallback = operatorChoiceDialog2.listener;
                // Logs the listener's simple class name, or null when none is set, before anything
                // is delivered; %s prints a null argument as "null".
                Object[] formatArgs = {resultCallback != null ? resultCallback.getClass().getSimpleName() : null};
                String logMessage = String.format("confirmView::onSuccess: listener: %s", Arrays.copyOf(formatArgs, 1));
                Logger2.verbose(operatorChoiceDialog2.getLogTag(), logMessage);
                // listener is read from the dialog again after logging, and this second read
                // decides whether onSuccess runs.
                resultCallback = operatorChoiceDialog2.listener;
                if (resultCallback != null) {
                    // operator is passed exactly as the dialog holds it at click time.
                    resultCallback.onSuccess(operatorChoiceDialog2.operator);
                }
                // Dismissing after the callback lets the listener act while the dialog is still
                // open.
                operatorChoiceDialog2.dismiss();
                return;
        }
    }
}
