/*
 * Adapter from the barcode scanner library's request delegate to IDScannerActivity. A cancel ends
 * the scan as an unsuccessful barcode capture with empty data. A result passes the decoded text
 * and the symbology name on.
 */
package app.identity;

import com.ralvenex.myco.barcodescanner.ScanResult;
import com.ralvenex.myco.barcodescanner.ScannerRequest;
import com.dorsaza.app.digistatmobile.modules.identity.IDScannerActivity;

import app.archive.Logger2;
import scansource.IdSourceType;

public final class IdScannerDelegate implements ScannerRequest.Delegate {

    public final IDScannerActivity activity;

    public IdScannerDelegate(IDScannerActivity iDScannerActivity) {
        this.activity = iDScannerActivity;
    }

    @Override
    public final void onScannerCanceled(int i) {
        String str = "IDScannerActivity";
        Logger2.verbose(str, "onScannerCanceled");
        IDScannerActivity iDScannerActivity = this.activity;
        Logger2.verbose(str, "onBarcodeCanceled");
        iDScannerActivity.concludeScan(IdSourceType.Barcode, false, "", "");
    }

    @Override
    public final void onScannerResult(ScanResult scanResult) {
        Logger2.verbose("IDScannerActivity", "onScannerResult: data=" + scanResult.getDataAsString() + " format=" + scanResult.getSymbology());
        String dataAsString = scanResult.getDataAsString();
        // The symbology is passed as its enum constant name, so the receiver gets a format name
        // string rather than the enum.
        String name = scanResult.getSymbology().name();
        this.activity.onScanResultWithFormat(dataAsString, name);
    }
}
