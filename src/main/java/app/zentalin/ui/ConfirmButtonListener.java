package app.zentalin.ui;

import android.view.View;

import app.dialog.ResultCallback;

import com.dorsaza.commonlib.exception.UMSError;

/**
 * Click handler for the patient dialog: buttonId 0 reports USER_CANCEL, and any other id hands
 * back excludedPatients.
 */
public final class ConfirmButtonListener implements View.OnClickListener {
    public final int buttonId;
    public final PatientSelectDialog owner;

    public ConfirmButtonListener(PatientSelectDialog patientSelectDialog, int i) {
        this.buttonId = i;
        this.owner = patientSelectDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ResultCallback resultCallback;
        // The dialog is dismissed whether or not a listener is set.
        switch (this.buttonId) {
            case 0:
                PatientSelectDialog patientSelectDialog = this.owner;
                resultCallback = patientSelectDialog.listener;
                if (resultCallback != null) {
                    resultCallback.onError(new UMSError("USER_CANCEL"));
                }
                patientSelectDialog.dismiss();
                return;
            default:
                PatientSelectDialog patientSelectDialog2 = this.owner;
                resultCallback = patientSelectDialog2.listener;
                if (resultCallback != null) {
                    resultCallback.onSuccess(patientSelectDialog2.excludedPatients);
                }
                patientSelectDialog2.dismiss();
                return;
        }
    }
}
