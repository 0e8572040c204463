/*
 * Click handler for the ID screen's two floating buttons: type 0 starts the device detach flow,
 * and any other type starts the attach flow. Both first hide the floating buttons. Each then
 * requires the ATTACH_DETACH operation and a usable capture input, showing a toast and stopping
 * when either is missing. The attach flow also settles the patient selection, which decides
 * whether it starts at patient or device confirmation.
 */
package app.identity;

import android.content.Context;
import android.view.View;

import app.archive.Logger2;
import app.device.DeviceUtils;
import helpers.ToastUtils;
import app.util2.PermissionUtils;
import core.DomainItem;
import identity.CaptureMethod;

import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;

public final class IdClickListener implements View.OnClickListener {
    public final int type;

    public final IDActivity activity;

    public IdClickListener(IDActivity iDActivity, int i) {
        this.type = i;
        this.activity = iDActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        CaptureMethod nfc = CaptureMethod.NFC;
        IDActivity iDActivity = this.activity;
        switch (this.type) {
            case 0: {
                iDActivity.hideFabButtons();
                Logger2.verbose("IDActivity", "mobjDetachButtonView::onClick");
                if (!iDActivity.isOperationAllowed("ATTACH_DETACH")) {
                    ToastUtils.show(iDActivity, iDActivity.getString(2131952728));
                    break;
                }
                boolean cameraAllowed;
                // NFC only counts when the device code type is NFC and NFC is switched on.
                // Otherwise detaching needs the camera permission to scan the device code.
                if (iDActivity.getDeviceCodeType() == nfc && DeviceUtils.isNfcEnabled(iDActivity.getBaseContext())) {
                    cameraAllowed = true;
                } else {
                    Context context = iDActivity.getBaseContext();
                    String permission = "android.permission.CAMERA";
                    cameraAllowed = PermissionUtils.hasPermission(context, permission);
                }
                if (!(cameraAllowed)) {
                    ToastUtils.show(iDActivity, iDActivity.getString(2131952215));
                    break;
                }
                Logger2.verbose("IDActivity", "onClick: mobjDetachButtonView");
                Logger2.verbose("IDActivity", "startDeviceDetachFlow");
                AttachState attachState = AttachState.DETACHING;
                iDActivity.setCurrentFlow(attachState);
                iDActivity.prepareDeviceScan();
                    iDActivity.startDeviceConfirmFragment();
                break;
            }
            default: {
                iDActivity.hideFabButtons();
                Logger2.verbose("IDActivity", "mobjScanButtonView::onClick");
                if (!iDActivity.isOperationAllowed("ATTACH_DETACH")) {
                    ToastUtils.show(iDActivity, iDActivity.getString(2131952728));
                    break;
                }
                boolean allowed = true;
                // Both codes are checked. The device code must use enabled NFC or the camera must
                // be allowed, and a patient code that does not use enabled NFC also needs the
                // camera. Example: device code over enabled NFC, patient code by barcode, no
                // camera permission. The first test fails, and the second sets allowed to false.
                if (!(iDActivity.getDeviceCodeType() == nfc && DeviceUtils.isNfcEnabled(iDActivity.getBaseContext()))
                        && !PermissionUtils.hasPermission(iDActivity.getBaseContext(), "android.permission.CAMERA")) {
                    allowed = false;
                } else if (!(iDActivity.getPatientCodeType() == nfc && DeviceUtils.isNfcEnabled(iDActivity.getBaseContext()))) {
                    Context context = iDActivity.getBaseContext();
                    String permission = "android.permission.CAMERA";
                    allowed = PermissionUtils.hasPermission(context, permission);
                }
                if (!(allowed)) {
                    ToastUtils.show(iDActivity, iDActivity.getString(2131952215));
                    break;
                }
                Logger2.verbose("IDActivity", "onClick: mobjScanButtonView");
                // With nothing selected, the domain module's selected item is taken as the selection.
                if (iDActivity.getSelectedPatient() == null) {
                    iDActivity.refreshPatientSelection();
                }
                // The selection is read again after the refresh; it stays null if the refresh
                // found nothing.
                DomainItem domainItem = iDActivity.getSelectedPatient();
                AttachState attachState = AttachState.ATTACHING;
                if (domainItem != null) {
                    Logger2.verbose("IDActivity", "startAssociationFlow: patient selected");
                    // Step 3 goes with the device confirmation fragment and skips the patient
                    // stage. Step 2, used when no patient is selected, opens with patient
                    // confirmation.
                    iDActivity.setStep(3);
                    iDActivity.setCurrentFlow(attachState);
                    iDActivity.prepareDeviceScan();
                    iDActivity.startDeviceConfirmFragment();
                    break;
                }
                Logger2.verbose("IDActivity", "startAssociationFlow");
                iDActivity.setStep(2);
                iDActivity.setCurrentFlow(attachState);
                iDActivity.startPatientConfirmFragment();
                break;
            }
        }
    }
}
