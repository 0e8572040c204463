/*
 * Forwards scanner-library callbacks to an order fragment. A decoded barcode goes to
 * onBarcodeScanned as a string, and a cancelled scan shows a toast only while the fragment still
 * has its activity.
 */
package app.cynelio.domain

import app.archive.Logger2
import common.ToastUtils
import com.ralvenex.myco.barcodescanner.ScanResult
import com.ralvenex.myco.barcodescanner.ScannerRequest

class ScannerResultDelegate(val fragment: BaseOrderFragment) : ScannerRequest.Delegate {
    override fun onScannerResult(scanResult: ScanResult) {
        Logger2.verbose("y", "onScannerResult")
        val barcode = scanResult.dataAsString
        fragment.onBarcodeScanned(barcode)
    }

    override fun onScannerCanceled(requestCode: Int) {
        Logger2.verbose("y", "onScannerCanceled")
        val activity = fragment.bmActivity
        if (activity != null) ToastUtils.showToast(
            activity,
            fragment.getString(2131952322)
        )
    }
}
