/*
 * One listener class serves both dialog buttons, told apart by the buttonId fixed at construction.
 * Each path calls the owner's listener at most once and then dismisses the dialog.
 */
package app.zentalin.ui;

import android.view.View;

import app.dialog.ResultCallback;

import core.DomainItem;

import java.util.ArrayList;

import com.dorsaza.commonlib.exception.UMSError;

/**
 * Click handler for the patient dialog: buttonId 0 reports USER_CANCEL, and any other id hands
 * back the patient ids of excludedPatients, the patients ticked in the list.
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
        switch (this.buttonId) {
            case 0:
                PatientSelectDialog patientSelectDialog = this.owner;
                resultCallback = patientSelectDialog.listener;
                // With no listener set, the cancel is not reported, but the dialog is still
                // dismissed below.
                if (resultCallback != null) {
                    resultCallback.onError(new UMSError("USER_CANCEL"));
                }
                // Dismissing after the callback means the callback runs while the dialog is still
                // showing.
                patientSelectDialog.dismiss();
                return;
            default:
                PatientSelectDialog patientSelectDialog2 = this.owner;
                resultCallback = patientSelectDialog2.listener;
                if (resultCallback != null) {
                    // Ids follow the iteration order of excludedPatients; an empty collection
                    // still yields an empty list reported through onSuccess.
                    ArrayList<String> patientIds = new ArrayList<>();
                    for (DomainItem item : patientSelectDialog2.excludedPatients)
                        patientIds.add(item.getPatientId());
                    resultCallback.onSuccess(patientIds);
                }
                // Dismissed whether or not a listener received the ids.
                patientSelectDialog2.dismiss();
                return;
        }
    }
}
