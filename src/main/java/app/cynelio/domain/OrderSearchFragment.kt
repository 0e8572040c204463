/*
 * Abstract base for an order screen that searches orders, reacts to barcode scans and starts
 * execution of a chosen order. Order lists from onOrdersChanged are posted to the UI thread
 * through DispatchRunnable2 case 0, which calls the subclass's showOrders, and case 1 of the same
 * class calls executeOrder for a BarcodeOrderFragment. Server results from actions and updates
 * either open an OK dialog carrying a callback code or go back. Both executeOrder and onCreateView
 * apply the same system bar rule, showing or hiding navigation bars.
 */
package app.cynelio.domain

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.EditText
import com.dorsaza.app.digistatmobile.R
import app.adapter2.PatientOrderAdapter
import app.archive.Logger2
import app.cynelio.listeners2.ActionMode
import app.cynelio.listeners2.OrderKind
import app.collections.ViewUtils
import app.dataset.Intervals
import app.device.DeviceUtils
import app.error.ServerError
import app.model.display.Order
import app.motion.MotionUtils
import app.cynelio.actions.NoteCollection
import app.fennelia.ui.CallbackDispatcher
import app.fennelia.ui.DispatchListener
import app.util.ToastUtils
import settings.QuareriaSettings

abstract class OrderSearchFragment : BaseOrderFragment() {

    /**
     * Bound in onCreateView, where a DebounceTextWatcher is attached to it.
     */
    var searchBox: EditText? = null
    var orderAdapter: PatientOrderAdapter? = null

    val orders: ArrayList<Order> = ArrayList()

    var searchText: String = ""

    abstract fun showOrders(orders: ArrayList<Order>)

    /**
     * Returns true only when the scan is consumed: the code is non-empty, patientCheckDone is not
     * true, and it equals the queued patient's codeText ignoring case, so "ab12" matches a scan of
     * "AB12".
     */
    override fun onBarcodeScanned(scannedBarcode: String): Boolean {
        if (scannedBarcode.isEmpty()) {
            Logger2.verbose("k", "searchForBarcode: barcode is empty")
            return false
        }

        val scannedPatient = bmActivity?.session?.patientCheckDone
        androidx.savedstate.SavedStateHelpers.logInfo(
            "searchForBarcode: code=%s, scannedPatient=%s", 2, "k",
            arrayOf<Any?>(scannedBarcode, scannedPatient)
        )

        // Only a scan matching the queued patient's code is handled while no patient is matched
        if (scannedPatient != true) {
            // A null codeText makes this equals call false for any non-empty scan, so the method
            // returns false.
            if (domainItem?.item?.patient?.codeText.equals(scannedBarcode, ignoreCase = true)) {
                domainItem?.let { queue ->
                    bmActivity?.showPatientDialog(queue, resultHandler)
                }
                updateExecutionLabel()
                return true
            }
        }
        return false
    }

    abstract fun onBarcodeScanned2(barcode: String)


    /**
     * Picks EXECUTE for STANDARD orders and START for all others, then refuses to start when an
     * order with the same reference already sits in allTransfers, showing a toast instead.
     * allTransfers must be non-null whenever domainItem is set.
     */
    fun executeOrder(order: Order) {
        androidx.savedstate.SavedStateHelpers.logInfo("exec: order=%s", 1, "k", arrayOf<Any?>(order))

        // Operation
        val evt: NoteCollection = if (order.details.type == OrderKind.STANDARD) {
            NoteCollection(ActionMode.EXECUTE)
        } else NoteCollection(ActionMode.START)

        domainItem?.let {

            var duplicate = false
            // Linear scan by reference that stops at the first match.
            for (transfer in it.allTransfers!!) {
                if (transfer.reference == order.reference) {
                    duplicate = true
                    break
                }
            }

            if (duplicate) {
                bmActivity?.let { act ->
                    val text = String.format(
                        getString(R.string.execution_already_in_transfer_queue_message),
                        order.reference
                    )
                    ToastUtils.showToast(act, text)
                }
            } else {
                // The session is marked as executing before startActionFlow is called.
                bmActivity?.let { act ->
                    act.session?.let { session ->
                        session.executing = true
                        System.currentTimeMillis()
                    }
                }
                bmActivity?.startActionFlow(it, order, evt)
            }
        } ?: Logger2.verbose("k", "Null domain item!")

        // This toast appears after every path, including the duplicate and the null domain item
        // cases.
        bmActivity?.let { act ->
            ToastUtils.showToast(act, getString(R.string.smart_central_wait_after_executing))
        }
        // With duhTheme or a device other than isSh1, navigation bars are shown only on API 30 and
        // above; lower APIs leave them as they are. Otherwise hideSystemUi runs.
        getActivity()?.let{
            if (QuareriaSettings.getInstance(
                    it.applicationContext
                ).duhTheme || !DeviceUtils.isSh1()
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    it.window.insetsController?.show(WindowInsets.Type.navigationBars())
            } else ToastUtils.hideSystemUi(it)
        }
    }


    /**
     * An error opens an OK dialog with callback code 6 and keeps the screen; success goes back.
     */
    override fun onActionSelected(result: ServerError?) {
        if (result != null) {
            bmActivity?.connectionHelper?.showOkDialog(
                result.formatMessage(),
                CallbackDispatcher(6, this)
            )
        } else bmActivity?.onBackPressedDispatcher?.onBackPressed()
    }

    /**
     * Same rule as onActionSelected, but the dialog uses a DispatchListener with code 7.
     */
    override fun onUpdateApplied(action: Intervals, result: ServerError?) {
        if (result != null) {
            bmActivity?.connectionHelper?.showOkDialog(
                result.formatMessage(),
                DispatchListener(7, this)
            )
        } else bmActivity?.onBackPressedDispatcher?.onBackPressed()
    }

    override fun onOrdersChanged(orders: ArrayList<Order>, error: ServerError?) {
        // The progress bar is hidden whether or not the load failed; on error the shown list is
        // left unchanged and the message is only logged.
        progressBar.visibility = View.GONE
        if (error == null) {
            bmActivity?.runOnUiThread(
                DispatchRunnable2(0, this, orders)
            )
        } else ViewUtils.logError("error: ", error.formatMessage(), "k")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root: View = createView(R.layout.fragment_order_search, inflater, container)

        searchBox = root.findViewById<EditText>(R.id.text)!!
        searchBox?.addTextChangedListener(DebounceTextWatcher(this))
        progressBar.visibility = View.GONE
        getActivity()?.let{
            if (QuareriaSettings.getInstance(
                    it.applicationContext
                ).duhTheme || !DeviceUtils.isSh1()
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    it.window.insetsController?.show(
                        WindowInsets.Type.navigationBars())
            } else ToastUtils.hideSystemUi(it)
        }
        // Bottom padding is 60 dp, or 40 dp on scanner devices; without a context bottom stays
        // null and the non-null assertion below throws.
        var bottom = getContext()?.let { MotionUtils.dpToPixels(it, 60F).toInt() }
        if(DeviceUtils.isScannerDevice(getContext())) {
            bottom = getContext()?.let { MotionUtils.dpToPixels(it, 40F).toInt() }
        }
        ordersView.setPadding(ordersView.paddingLeft,ordersView.paddingTop,ordersView.paddingRight,bottom!!)
        return root
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

}
