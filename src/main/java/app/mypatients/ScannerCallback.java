/*
 * Receives barcode scanner results for the patient search. A scan stores the code on the owner,
 * shows it in the code field and clears both name fields. A cancel shows a failure toast.
 */
package app.mypatients;

import com.dorsaza.app.digistatmobile.R;
import com.ralvenex.myco.barcodescanner.ScanResult;
import com.ralvenex.myco.barcodescanner.ScannerRequest;

import util.ToastUtils;

public final class ScannerCallback implements ScannerRequest.Delegate
{
    public final PatientSearchFragment owner;

    public ScannerCallback(PatientSearchFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onScannerResult(ScanResult scanResult)
    {
        // The code is kept in pendingCode as well as shown in the field.
        owner.pendingCode = scanResult.getDataAsString();
        owner.codeField.setText(owner.pendingCode);
        owner.lastNameField.setText("");
        owner.firstNameField.setText("");
    }

    @Override
    public void onScannerCanceled(int status)
    {
        ToastUtils.showToast(owner.activity, owner.getString(R.string.failed_scanner_message));
    }
}
