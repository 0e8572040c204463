/*
 * Searches orders by typed text in pages, lists them, and turns scanned barcodes into order
 * requests to the service. A text search resets the offset to START_OFFSET and asks the bm module
 * for fast orders. showOrders then replaces the list for the first page or appends for later ones,
 * and sets hasMoreResults when a full page arrives. A scanned barcode the superclass does not
 * handle is checked against the item's transfers first. If it matches none, it is sent as an XML
 * request together with the patient id.
 */
package app.cynelio.domain

import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapter2.PatientOrderAdapter
import app.error.ServerError
import app.model.display.Order
import settings.QuareriaSettings
import common.ToastUtils
import com.dorsaza.app.digistatmobile.service.DGMService

class BarcodeOrderFragment : OrderSearchFragment() {
   val PAGE_SIZE: Int = 10
    var offset = 0
    var searching = false
    var hasMoreResults = false
    lateinit var ordersAdapter: PatientOrderAdapter

    override fun setupRecyclerView() {
        ordersAdapter = PatientOrderAdapter(this.domainItem!!, this.orders, this)
        val prefs = QuareriaSettings.getInstance(bmActivity!!.applicationContext)
        val mobile = prefs.duhTheme
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.isAutoMeasureEnabled = true
        ordersView.layoutManager = layoutManager
        ordersView.setHasFixedSize(false)
        ordersView.adapter = ordersAdapter
        ordersView.addOnScrollListener(DomainItemsScrollListener(this))
    }

    override fun onBarcodeScanned2(text: String) {
        offset = START_OFFSET
        hasMoreResults = false
        // Empty text sends no request and just clears the list, leaving the progress bar
        // unchanged.
        if (!text.isEmpty()) {
            progressBar.visibility = View.VISIBLE
            searching = true
            bmActivity?.bmModule?.requestFastOrders(offset, text)
        } else {
            orders.clear()
            ordersAdapter.notifyDataSetChanged()
        }
    }

    override fun showOrders(orders: ArrayList<Order>) {
        // Only the first page replaces the list. For example, a result at offset 0 clears old
        // rows, while one at a later offset is appended.
        if (offset == START_OFFSET) {
            this.orders.clear()
        }
        this.orders.addAll(orders)
        progressBar.visibility = View.GONE
        ordersAdapter.notifyDataSetChanged()
        searching = false
        // A page of exactly PAGE_SIZE (10) orders means more may follow. A page of 7 ends paging.
        hasMoreResults = orders.size == PAGE_SIZE
    }

    override fun resetState() {
    }

    override fun onStart() {
        super.onStart()
        searchBox?.requestFocus()
        // `context!!` throws if the fragment is not attached when it starts.
        val imm = ContextCompat.getSystemService(context!!, InputMethodManager::class.java)
        imm?.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Returns false only when the barcode equals the reference of a transfer already on the item,
     * after showing a toast. Every other path returns true, including when the superclass handled
     * the scan or no request could be sent.
     */
    override fun onBarcodeScanned(scannedBarcode: String): Boolean {
        if (!super.onBarcodeScanned(scannedBarcode)) {
            val orderCtx = domainItem
            if (orderCtx != null) {
                for (dto in orderCtx.allTransfers) {
                    if (dto.reference == scannedBarcode) {
                        bmActivity?.let {
                            ToastUtils.showToast(it, getString(2131951725))
                        }
                        return false
                    }
                }
                val currentActivity = bmActivity
                if (currentActivity != null) {
                    val module = currentActivity.bmModule
                    if (module != null) {
                        val patientId: String = orderCtx.patientId
                        // Both the `!!` and the cast throw if the service holder is missing or is
                        // not a DGMService.
                        val svc = module.serviceHolder!!.holder as DGMService
                        // Values are escaped so they cannot alter the structure of the XML message
                        svc.sendMessageAsync(
                            "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>BCMA</SourceModule><DestinationModule>BCMAManager</DestinationModule><Command>GetOrderByBarcode_RQ</Command><Body><BarcodeRequest><Barcode>" +
                                TextUtils.htmlEncode(scannedBarcode) + "</Barcode><PatientID>" + TextUtils.htmlEncode(patientId) +
                                "</PatientID></BarcodeRequest></Body></MobileMessage>"
                        )
                    }
                }
            }
        }
        return true
    }

    /**
     * The selection is handed to the UI thread, so it runs later and only while bmActivity is
     * non-null.
     */
    override fun onOrderSelected(order: Order?, metadata: ServerError?) {
        bmActivity?.runOnUiThread(
            DispatchRunnable2(
                1,
                order,
                this
            )
        )
    }

    companion object {
        const val START_OFFSET = 0
    }
}
