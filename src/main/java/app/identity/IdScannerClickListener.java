/*
 * Click handler for the scanner screen's buttons: type 0 cancels the scan, type 1 closes the
 * scanner to open patient search, and any other type closes it to create a temporary patient.
 * Search and create go to the fragment in IDScannerActivity's static extraActionListener, which
 * BarcodeScannerManager sets when it starts a scan. When that field is null they only close the
 * scanner.
 */
package app.identity;

import android.view.View;

import app.archive.Logger2;
import scansource.IdSourceType;
import helpers.ToastUtils;
import identity.ui.BaseIdentityFragment;

import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.modules.identity.IDModule;
import com.dorsaza.app.digistatmobile.modules.identity.IDScannerActivity;

public final class IdScannerClickListener implements View.OnClickListener {
    public final int type;

    public final IDScannerActivity activity;

    public IdScannerClickListener(IDScannerActivity iDScannerActivity, int i) {
        this.type = i;
        this.activity = iDScannerActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        IDScannerActivity iDScannerActivity = this.activity;
        switch (this.type) {
            default: {
                // A finishing screen ignores the click, so repeat taps while it closes do not
                // reach the fragment again.
                if (iDScannerActivity.isFinishing()) {
                    Logger2.verbose("IDScannerActivity", "onClick: objCreateTempPatientView: DEBUG: activity is finishing");
                    break;
                }
                // The module registered as IDENTITY is used to check the CREATE_PATIENT operation.
                // When that is denied, the scanner stays open and a toast is shown instead.
                IDModule iDModule = (IDModule) iDScannerActivity.serviceHelper.service.moduleRegistry.getModule("IDENTITY");
                boolean allowed = IDActivity.isIdOperationAllowed(iDScannerActivity.serviceHelper, iDModule, "CREATE_PATIENT");
                Object listener = IDScannerActivity.extraActionListener;
                Logger2.verbose("IDScannerActivity", String.format("onClick: objCreateTempPatientView: listener=%s, allowed=%s",
                        listener != null ? listener.getClass().getSimpleName() : listener, Boolean.valueOf(allowed)));
                if (allowed) {
                    // The scanner finishes before the fragment is asked to open the temporary
                    // patient window.
                    iDScannerActivity.finish();
                    BaseIdentityFragment baseIdentityFragment = IDScannerActivity.extraActionListener;
                    if (baseIdentityFragment != null) {
                        baseIdentityFragment.onRequestCreateTempPatientWnd();
                    }
                    break;
                }
                ToastUtils.show(iDScannerActivity.getBaseContext(), iDScannerActivity.getString(2131952728));
                break;
            }
            case 0: {
                Logger2.verbose("IDScannerActivity", "onClick: objCancelButtonView");
                // Cancelling reports an unsuccessful barcode capture with empty data and format.
                // This is the same call IdScannerDelegate makes when the scanner library cancels.
                iDScannerActivity.concludeScan(IdSourceType.Barcode, false, "", "");
                break;
            }
            case 1: {
                Object listener = IDScannerActivity.extraActionListener;
                Logger2.verbose("IDScannerActivity", String.format("onClick: objSearchPatientView: listener=%s",
                        listener != null ? listener.getClass().getSimpleName() : listener));
                // Unlike the create action, search needs no operation check; it only guards
                // against a finishing screen.
                if (iDScannerActivity.isFinishing()) {
                    Logger2.verbose("IDScannerActivity", "onClick: objSearchPatientView: DEBUG: activity is finishing");
                    break;
                }
                iDScannerActivity.finish();
                BaseIdentityFragment baseIdentityFragment = IDScannerActivity.extraActionListener;
                if (baseIdentityFragment == null) break;
                baseIdentityFragment.onRequestSearchWnd();
                break;
            }
        }
    }
}
