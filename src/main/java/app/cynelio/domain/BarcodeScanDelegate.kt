/*
 * Receives scanner callbacks for a DomainItemsFragment. A cancel shows a toast through the
 * fragment's host activity, and a result is stored on the fragment as its pending barcode string.
 */
package app.cynelio.domain

import com.ralvenex.myco.barcodescanner.ScanResult
import com.ralvenex.myco.barcodescanner.ScannerRequest
import com.dorsaza.app.digistatmobile.R
import app.archive.Logger2
import app.util.ToastUtils

class BarcodeScanDelegate(private val fragment: DomainItemsFragment) : ScannerRequest.Delegate {

    override fun onScannerCanceled(requestCode: Int) {
        Logger2.verbose(fragment.TAG, "onScannerCanceled")
        // Without a host activity, the cancel is only logged.
        fragment.bmActivity?.run {
            ToastUtils.showMessage(this, fragment.getString(R.string.lbl_msgPatientScanCanceled))
        }
    }

    override fun onScannerResult(scanResult: ScanResult) {
        Logger2.verbose(fragment.TAG, "onScannerResult")
        fragment.pendingBarcode = scanResult.dataAsString
    }
}
