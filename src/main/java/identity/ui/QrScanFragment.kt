/*
 * Runs a barcode scan for an identity association and turns the result into one validation
 * request. onCreateView registers this fragment as listener on the shared scanner manager and
 * starts the scanner, onScanResult only stores the code and format, and a later onServiceBound
 * builds the request from them. Non-QR formats send the raw code with the selected patient's id,
 * while QR payloads are decoded as JSON for patient and transition ids. A cancelled scan makes
 * onResume leave for another fragment.
 */
package identity.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.archive.Logger2
import app.identity.BarcodeScannerManager
import app.prefs.AppPreferences
import app.util.ToastUtils
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.identity.IDModule
import com.dorsaza.app.digistatmobile.modules.identity.dto.TherapyQrCode
import java.lang.ref.WeakReference
import java.util.Locale

class QrScanFragment : BaseIdentityFragment() {
    val logTag = QrScanFragment::class.java.simpleName

    /**
     * Starts true and is cleared only by onScanCanceled, which makes onResume switch to fragment 3
     * and stop the loading state.
     */
    var isScanActive = true
    /**
     * An empty or blank value means no request is pending.
     */
    var scannedCode = ""
    var scanFormat = ""

    override fun onServiceBound() {
        // Nothing is sent until onScanResult has stored a non-blank code, which is sent once.
        if (!scannedCode.isBlank()) {
            // getting module reference
            val module: IDModule = idActivity.module!!
            // creating Moshi instance with the registered adapter factory
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

            try {
                // check for regular QR code
                if (!scanFormat.isBlank()) {
                    // Spaces are removed and letters upper-cased, so "qr code" becomes "QRCODE";
                    // any other non-blank format, such as "CODE_128", takes the raw-code request
                    // and returns early. A blank format goes on to the JSON path.
                    val qrCodeFormat = scanFormat.replace(" ", "")
                        .uppercase(Locale.ROOT)
                    if (qrCodeFormat != "QRCODE" && qrCodeFormat != "QR_CODE") {
                        // validate the association with the raw barcode value
                        module.validateAssociation(
                            idActivity.selectedPatient!!.patient.id.toInt(), idActivity.device!!.flag,
                            scannedCode
                        )
                        idActivity.setLoading(true)
                        return
                    }
                }
                // ToastUtils.decode runs on the stored text before parsing; a null result or a
                // missing PatientID or TransitionID throws inside the try and lands in the catch.
                val data = moshi.adapter(TherapyQrCode::class.java).fromJson(
                    ToastUtils.decode(scannedCode)
                )

                module.validateAssociation(
                    data!!.PatientID!!, idActivity.device!!.flag,
                    data.TransitionID!!.toString()
                )
                idActivity.setLoading(true)
            } catch (ex: Exception) {
                // Any parse or lookup failure falls back to the same raw-code request used for
                // non-QR formats.
                Logger2.warn(logTag, ex.message)
                // validate the association with the raw barcode value
                module.validateAssociation(
                    idActivity.selectedPatient!!.patient.id.toInt(), idActivity.device!!.flag,
                    scannedCode
                )
                idActivity.setLoading(true)
            } finally {
                // Runs after the early return too, so a later onServiceBound finds a blank code
                // and sends nothing.
                scannedCode = ""
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_qcode_approval, container, false)
        contentView = view.findViewById(R.id.content)

        val ltag = "_handle_data_acquisition"
        Logger2.verbose(logTag, ltag)

        val scanTitle: String = getString(R.string.scanTitleUUIDHint)
        val configure = AppPreferences.getInstance(context).getDesiredBarcodeFormats()
        BarcodeScannerManager.getInstance(context).activityRef = WeakReference(idActivity)

        val scannerType = R.layout.view_scanner_mlkit
        val scanner = BarcodeScannerManager.instance
        // Scan results and cancellations from the shared manager come back to this fragment's
        // onScanResult and onScanCanceled.
        scanner.listener = this
        scanner.extraActionListener = this
        // define scanner type
        scanner.requestCode = scannerType
        scanner.start_Scanner(
            idActivity.getCodeType(5),
            scanTitle,
            idActivity.cacheSettings!!.prefs.getString("ResourceNFCSchema", "examplevendor"), configure
        )

        return view
    }

    override fun onResume() {
        super.onResume()
        if (!isScanActive) {
            idActivity.switchFragment(3)
            idActivity.setLoading(false)
        }
    }

    /**
     * Only stores the values; onServiceBound builds and sends the request.
     */
    override fun onScanResult(type: Int, scannedCode: String?, formatName: String) {
        Log.d(logTag, scannedCode!!)
        this.scannedCode = scannedCode
        this.scanFormat = formatName
    }

    override fun onScanCanceled() {
        Log.d(logTag, "Scan cancelled")
        isScanActive = false
    }
}
