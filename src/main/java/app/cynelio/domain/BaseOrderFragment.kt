/*
 * Provides the shared base for order-list fragments: it builds the header image, progress bar,
 * list, barcode button and execution label. It routes barcodes from the camera scanner result, the
 * hardware scanner receiver and held-back scans into the subclass's onBarcodeScanned. Subclasses
 * supply list setup, state reset and barcode handling. serviceBound records whether orders were
 * loaded when the view was built, and it is cleared on pause. As a result, refreshOrders2 resets
 * state before reloading and then replays any pendingBarcode. On scanner devices, the broadcast
 * receiver is registered in onResume and unregistered in onPause, keeping the pair balanced.
 */
package app.cynelio.domain

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.integration.android.IntentIntegrator
import app.cynelio.listeners.ImageHolder
import app.device.DeviceUtils
import app.error.ServerError
import app.archive.Logger2
import app.fennelia.ui.CallbackDispatcher
import app.dgm.util.DgmDispatcher
import app.dispatch.CommandDispatcher
import common.ToastUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton

abstract class BaseOrderFragment : BaseBmFragment() {
    lateinit var progressBar: ProgressBar
    lateinit var layoutManager: LinearLayoutManager
    lateinit var fabBarcode: FloatingActionButton
    lateinit var orderExecutionLabel: TextView
    lateinit var ordersView: RecyclerView
    var serviceBound = false
    var pendingBarcode: String = ""
    val resultHandler = CallbackDispatcher(4, this)
    val barcodeReceiver = DgmDispatcher(CommandDispatcher(7, this))
    /**
     * Forwards to the subclass handler and drops its boolean result.
     */
    val barcodeListener: (String) -> Unit = { barcode -> onBarcodeScanned(barcode) }
    abstract fun setupRecyclerView()
    abstract fun resetState()
    abstract fun onBarcodeScanned(scannedBarcode: String): Boolean

    /**
     * After allergies load, the header image is shown with a click handler only when the item has
     * log entries, and hidden otherwise.
     */
    override fun onAllergiesLoaded(allergies: ArrayList<*>, metadata: ServerError?) {
        super.onAllergiesLoaded(allergies, metadata)
        val orderCtx = domainItem
        if (orderCtx != null) {
            if (!orderCtx.logEntries.isEmpty()) {
                headerView?.image?.visibility = View.VISIBLE
                val header = headerView
                if (header != null) {
                    val listener = ClickHandler(
                        this,
                        orderCtx, 0
                    )
                    header.image?.setOnClickListener(listener)
                }
            } else headerView?.image?.visibility = View.GONE
        }
    }

    /**
     * The order of steps matters. ordersView must be found before setupRecyclerView configures it,
     * and orderExecutionLabel must be set before updateExecutionLabel writes to it.
     */
    fun createView(
        layout: Int, inflater: LayoutInflater, container: ViewGroup?
    ): View {
        val view: View = inflater.inflate(layout, container, false)
        val holder = ImageHolder(view)
        holder.image?.visibility = View.GONE
        headerView = holder
        val orderCtx = domainItem
        if (orderCtx != null && !orderCtx.logEntries.isEmpty()) {
            headerView?.image?.visibility = View.VISIBLE
            val header = headerView
            if (header != null) {
                val listener = ClickHandler(
                    this,
                    orderCtx, 1
                )
                header.image?.setOnClickListener(listener)
            }
        }
        progressBar = view.findViewById(2131297689)
        progressBar.visibility = View.VISIBLE
        orderExecutionLabel = view.findViewById(2131297951)
        ordersView = view.findViewById(2131297742)
        setupRecyclerView()
        val currentActivity = bmActivity
        if (currentActivity != null && currentActivity.bmModule != null) {
            // The `!!` throws if the activity has a bm module but no service helper.
            if (currentActivity.serviceHelper!!.serviceBound) {
                resetState()
                refreshOrders()
                serviceBound = true
            } else {
                Logger2.warn("y", "onCreateView: WARN: service not bound!")
                serviceBound = false
            }
        }
        fabBarcode = view.findViewById(2131297031)
        fabBarcode.setOnClickListener(FabClickListener(2, this))
        // Scanner devices read barcodes through the receiver, so the camera button is hidden on
        // them.
        if (DeviceUtils.isScannerDevice(context)) fabBarcode.hide() else fabBarcode.show()
        updateExecutionLabel()
        setHasOptionsMenu(true)
        val permissionActivity = bmActivity
        // Without the EXEC_CONFIRM permission the button is hidden, overriding the device-based
        // show above.
        if (permissionActivity != null && !permissionActivity.hasPermission(
                "EXEC_CONFIRM"
            )
        ) fabBarcode.hide()
        return view
    }

    final override fun refreshOrders2() {
        androidx.savedstate.SavedStateHelpers.logDebug("onServiceBound", 0, "y", arrayOfNulls<Any>(0))
        // A reset is needed only when the view was built or resumed without a bound service.
        if (!serviceBound) resetState()
        refreshOrders()
        if (pendingBarcode.isNotEmpty()) {
            onBarcodeScanned(pendingBarcode)
            // Cleared after use so a held-back scan is replayed only once. A second scan arriving
            // before the service binds overwrites the first.
            pendingBarcode = ""
        }
    }

    fun updateExecutionLabel() {
        val currentActivity = bmActivity
        // Chooses the label text from the session's isEsegui flag, or uses an empty string when
        // the fragment has no activity.
        val label = if (currentActivity != null) {
            if (currentActivity.session.isEsegui) getString(2131951738)
            else getString(2131951737)
        } else ""
        orderExecutionLabel.text = label
    }

    /**
     * A null result means the activity result did not come from the scanner and is ignored. Null
     * contents mean the scan was cancelled. A scan that arrives before the service is bound again
     * waits for refreshOrders2.
     */
    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        val barcode: String?
        if (result != null) {
            barcode = result.contents
            if (barcode == null) {
                val currentActivity = bmActivity
                if (currentActivity != null) ToastUtils.showToast(
                    currentActivity,
                    getString(2131952322)
                )
            } else if (bmActivity?.bmModule == null) {
                pendingBarcode = barcode
            } else {
                onBarcodeScanned(barcode)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cleared so the next service-bound callback resets state before refreshing.
        serviceBound = false
        if (DeviceUtils.isSh4ProductDevice() || DeviceUtils.isScannerDevice(
                context
            )
        ) {
            val ctx = requireContext().applicationContext
            barcodeReceiver.unregisterBarcodeReceiver(ctx)
        }
    }

    override fun onResume() {
        super.onResume()
        if (DeviceUtils.isSh4ProductDevice() || DeviceUtils.isScannerDevice(
                context
            )
        ) {
            val ctx = requireContext().applicationContext
            barcodeReceiver.registerBarcodeReceiver(ctx)
        }
    }
}
