/*
 * Scans a resource code by barcode or NFC, sends it to the identity manager for resolution, then
 * hands the resolved token to the activity. onCreateView starts the shared BarcodeScannerManager
 * with this fragment as its listener, and onScanResult stores the raw value. onServiceBound sends
 * that value only if one is already stored, so the scan result must arrive before binding.
 * onResolveResourceCode closes the progress dialog. A cancelled scan clears scanActive, so the
 * next onResume advances the state and closes the dialog.
 */
package identity.ui

import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.archive.Logger2
import app.error.ServerError
import app.prefs.AppPreferences
import app.util.ToastUtils
import app.identity.BarcodeScannerManager
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.service.DGMService
import identity.CaptureMethod
import java.lang.ref.WeakReference

class ResourceScanFragment : BaseIdentityFragment() {

    private val tag = ResourceScanFragment::class.java.simpleName

    /**
     * Stays true until onScanCanceled; onResume closes the dialog only after a cancel.
     */
    private var scanActive: Boolean = true
    /**
     * When non-blank at cancel time, shown to the user and set as the resource code.
     */
    var cancelMessage: String = ""
    /**
     * Empty until onScanResult; while blank, onServiceBound sends nothing.
     */
    private var resourceValue: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.scan_pager_fragment_resource, container, false)

        contentView = view.findViewById(R.id.content)

        Logger2.verbose(tag, "_handle_data_acquisition")

        // Barcode capture gets the barcode prompt, and any other capture method gets the NFC
        // prompt.
        val message = if (activity.getCodeType(4) == CaptureMethod.BARCODE) {
            getString(R.string.status_message_scan_barcode)

        } else {
            getString(R.string.status_message_scan_nfc)
        }

        val formats = AppPreferences.getInstance(context).desiredBarcodeFormats

        // The shared manager holds the activity only through a weak reference.
        BarcodeScannerManager.getInstance(context).activityRef = WeakReference(activity)

        with(BarcodeScannerManager.instance) {

            listener = this@ResourceScanFragment
            extraActionListener = this@ResourceScanFragment

            requestCode = R.layout.dialog_scan_progress
            // The scanner gets the same capture method as the prompt, plus the NFC schema from
            // cached prefs, with a fallback when the key is absent.
            start_Scanner(
                activity.getCodeType(4),
                message,
                activity.cacheSettings!!.prefs.getString("ResourceNFCSchema", "examplevendor"),
                formats
            )
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        if (!scanActive) {
            activity.addToState(3)

            activity.dialog?.dismiss()
            activity.dialog = null
            activity.clearDialog()
        }
    }

    override fun onServiceBound() {

        if (!resourceValue.isBlank()) {

            val appModule = activity.module!!
            val prefs = activity.cacheSettings!!.prefs
            // The ScanType sent is read from the "ResourceCodeType" pref (default 0), not from the
            // method used to start the scan.
            val type = CaptureMethod.fromCode(prefs.getInt("ResourceCodeType", 0))

            // Resolve the scanned code through the identity manager
            val service = appModule.serviceHolder!!.holder as DGMService
            // The inner format fills TagData first, then the outer one fills source, destination
            // and command. The value is UTF-8 encoded and then Base64 encoded, whose characters
            // need no XML escaping, e.g. "AB" becomes "QUI=".
            service.sendMessageAsync(
                String.format(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body>" +
                        String.format(
                            "<TagData><Data>%s</Data><ScanType>%d</ScanType></TagData>",
                            Base64.encodeToString(resourceValue.toByteArray(), Base64.NO_WRAP),
                            type.code
                        ) + "</Body></MobileMessage>",
                    "IDENTITY",
                    "IdentityManager",
                    "ResolveResourceCode_RQ"
                )
            )
        }
    }

    override fun onScanResult(type: Int, result: String?, action: String?) {
        Log.d(tag, result!!)

        // Only stored here; it is sent when onServiceBound runs.
        resourceValue = result
    }

    override fun onScanCanceled() {

        Log.d(tag, "Scan cancelled")

        if (!cancelMessage.isBlank()) {
            activity.showMessage(cancelMessage)
            activity.setResourceCode(cancelMessage)
        }

        // Makes the next onResume advance the state and close the scan dialog.
        scanActive = false
    }

    /**
     * Both paths advance the state and close the dialog; an error shows a toast instead of the
     * token, which is shown and taken as the device's resource.
     */
    override fun onResolveResourceCode(token: String?, error: ServerError?) {
        // Show the error, if any
        if (error != null) {
            ToastUtils.showToast(activity, error.formatMessage())
            activity.addToState(3)

            with(activity) {
                dialog?.dismiss()
                dialog = null
                clearDialog()
            }

            return
        }

        activity.showMessage(token)
        activity.setResourceCode(token)
        activity.addToState(3)

        with(activity) {
            dialog?.dismiss()
            dialog = null
            clearDialog()
        }
    }
}
