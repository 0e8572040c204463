/*
 * Fragment that lists the current patient's orders in a RecyclerView and reacts to barcode scans,
 * server results and a menu toggle. setupRecyclerView binds the adapter to the synchronized orders
 * list. onOrdersLoaded refills that list with wrapped, sorted orders, and checkAllergies patches
 * order statuses in place. Both recount expired or ready orders to switch the host's alarm bar. A
 * scan first tries the patient code, then each order's barcodes, and opens a patient or order
 * dialog. The time receiver is registered in onResume and unregistered in onPause.
 */
package app.cynelio.domain

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.receiver.DGMActionTimeReceiver
import app.collections.KindComparator
import app.archive.Logger2
import app.error.ServerError
import app.dialog.DialogType
import app.entries.Entry
import app.model.display.ItemState
import app.model.display.Order
import app.model.display.ParamBinding
import app.adapter2.OrderAdapter
import app.cynelio.listeners.OrderDialog
import app.cynelio.listeners2.DismissListener
import app.vitals.row.CallbackDispatcher
import app.vitals.row.CallbackHandler
import settings.QuareriaSettings
import app.util.ToastUtils
import androidx.savedstate.SavedStateHelpers
import java.util.Collections

class OrdersFragment : BaseOrderFragment() {

    /**
     * Tag passed to every logging call in this class.
     */
    val logTag2: String = OrdersFragment::class.java.simpleName

    /**
     * Set in setupRecyclerView. onOrdersLoaded, onAllergiesLoaded, checkAllergies and the menu
     * toggle all use it, so calling them before setup throws for an uninitialized lateinit.
     */
    lateinit var ordersAdapter: OrderAdapter

    /**
     * Handed to the adapter in setupRecyclerView, then cleared and refilled in place and never
     * reassigned. The wrapper synchronizes each single add, clear or size call.
     */
    val orders: MutableList<ItemState> = Collections.synchronizedList(mutableListOf())

    /**
     * Given to the time receiver that onResume registers.
     */
    val timeListener = CallbackDispatcher(7, this)

    /**
     * Shared by the adapter and by every OrderDialog opened from a scan.
     */
    val clickListener = CallbackHandler(7, this)

    /**
     * Holds a receiver only after onResume. onPause unregisters it but keeps the reference, and
     * the next onResume replaces it.
     */
    private var timeReceiver: DGMActionTimeReceiver? = null
    /**
     * Flipped by the tools menu item. It drives every order's dirty flag and the item's icon.
     */
    private var showAll = false


    override fun onBarcodeScanned(
        scannedBarcode: String
    ): Boolean {

        Logger2.verbose(logTag2, "searchForBarcode")

        // An empty code returns false without showing the no-match toast.
        if (scannedBarcode.isEmpty()) {
            Logger2.verbose(logTag2, "searchForBarcode: barcode is empty")
            return false
        }

        // This is null when there is no host activity or session. Null and false both allow the
        // patient-code match below.
        val scanned = bmActivity?.session?.patientCheckDone
        SavedStateHelpers.logInfo("searchForBarcode: code=%s, scannedPatient=%s", 2, logTag2, arrayOf<Any?>(scannedBarcode, scanned))

        if (scanned == null || !scanned) {
            // The match ignores case. With a null patient code, equals on the null receiver is
            // false, so the scan falls through to the orders.
            if (domainItem?.item?.patient?.codeText.equals(scannedBarcode, true)) {
                domainItem?.run {
                    bmActivity?.showPatientDialog(this, resultHandler)
                }
                updateExecutionLabel()
                return true
            }
        }

        val listSize = orders.size
        Logger2.verbose(logTag2, String.format("searchForBarcode: found %d orders", listSize))

        // Orders are checked in their sorted list order. The first order with a case-insensitive
        // barcode match wins, and later orders are not checked.
        for (item in orders) {

            val order = item.owner

            if (order.details.barcodes.isEmpty()) {
                SavedStateHelpers.logWarn("searchForBarcode: WARN: no orderbarcodes for order: %s", 1, logTag2, arrayOf<Any?>(order))
                continue
            }

            for (barcode in order.details.barcodes) {
                if (barcode.text.equals(scannedBarcode, ignoreCase = true)) {

                    bmActivity?.run {
                        // The dialog becomes the activity's activeDialog and uses the same
                        // clickListener as the adapter rows.
                        activeDialog = OrderDialog(this, order).apply {
                            presenter = this@OrdersFragment.clickListener
                            setOnDismissListener(DismissListener(this@run, 1))
                            show()
                        }
                    }

                    return true
                }
            }
        }

        // Reached when neither the patient nor any order matched.
        bmActivity?.run {
            ToastUtils.showMessage(this, this@OrdersFragment.getString(R.string.lbl_msgBarcodeNoMatch))
        }

        return false
    }

	override fun setupRecyclerView() {

        Logger2.debug(logTag2, "initializeData")

        // Clearing first means a repeated setup shows an empty list until onOrdersLoaded fills it
        // again.
        orders.clear()

        ordersAdapter = OrderAdapter(orders)
        ordersAdapter.apply {
            clickListener = this@OrdersFragment.clickListener
            // Needs a host activity: the !! throws if bmActivity is null.
            activity = bmActivity!!
            // The permissions cascade. Collapse and edit each need EXEC_CONFIRM plus their own
            // permission, so without EXEC_CONFIRM all three flags are false.
            canExpand = activity!!.hasPermission("EXEC_CONFIRM")
            canCollapse = canExpand && activity!!.hasPermission("EXEC_CHANGE")
            canEdit = canExpand && activity!!.hasPermission("EXEC_DELETE")
            isCompact = QuareriaSettings.getInstance(bmActivity!!.applicationContext).duhTheme
        }

        layoutManager = LinearLayoutManager(getActivity()).apply {
            orientation = LinearLayoutManager.VERTICAL
            isAutoMeasureEnabled = true
        }

        ordersView.layoutManager = layoutManager
        ordersView.itemAnimator = DefaultItemAnimator()
        ordersView.setHasFixedSize(false)
        ordersView.adapter = ordersAdapter
    }

    override fun onOrdersLoaded(
        patientId: String?,
        orders: ArrayList<Order>,
        error: ServerError?
    ) {
        val logMessage = String.format("onPatientOrders: error=%s, list size=%d", error, orders.size)
        Logger2.verbose(logTag2, logMessage)

        // A null error means success. Any error only shows its formatted message and leaves the
        // current list as it was.
        when (error) {
            null -> {
                val retryActivity = RetryAction(2,this)
                ToastUtils.runWhenReady(null, retryActivity, ordersView)

                this.orders.clear()

                // Counts orders that are expired or ready. Example: three orders, one expired and
                // one ready, give count 2 and turn the alarm bar on; a count of zero turns it off.
                var count = 0

                for (c in orders) {
                    // Each Order gets a new ItemState, so the earlier ItemState objects and their
                    // flags are dropped.
                    this.orders.add(ItemState(c))
                    if (c.isExpired || c.isReady) {
                        count++
                    }
                }

                // Sorting with KindComparator fixes both the row order and the order in which
                // scans are matched.
                Collections.sort(this.orders, KindComparator(3))

                // The adapter is reattached and fully notified because the whole list was
                // replaced.
                ordersView.adapter = ordersAdapter
                ordersAdapter.notifyDataSetChanged()

                if (count > 0) {
                    bmActivity?.turnOnAlarmBar()
                } else {
                    bmActivity?.turnOffAlarmBar()
                }
            }
            else -> {
                bmActivity?.run {
                    ToastUtils.showMessage(this, error.formatMessage())
                }
            }
        }
    }

    override fun onAllergiesLoaded(allergies: ArrayList<*>, error: ServerError?) {
        super.onAllergiesLoaded(allergies, error)
        // Redraws all rows after the base class handles the result.
        ordersAdapter.notifyDataSetChanged()
    }

    override fun checkAllergies(map: HashMap<*, *>) {
        // Only the entry for the current patient's id is used. The !! throws if domainItem is
        // null.
        if (!map.containsKey(domainItem!!.patientId)) {
            return
        }

        // A null value under that key also returns early.
        val list = map[domainItem!!.patientId] as List<ParamBinding>? ?: return

        var updated = false
        // Each binding whose key equals an orderId overwrites that order's status with its
        // descriptor. If several bindings share an order, the last one's descriptor stays.
        for (entry: ParamBinding in list) {
            for (item: ItemState in orders) {
                if (item.owner.orderId == entry.key) {
                    item.owner.status = entry.descriptor
                    updated = true
                }
            }
        }

        var count = 0

        // With no match, nothing is redrawn and the alarm bar is left alone. Otherwise the
        // expired-or-ready count is redone the same way as in onOrdersLoaded.
        if (updated) {
            for (item: ItemState in orders) {
                if (item.owner.isExpired || item.owner.isReady) {
                    count++
                }
            }
            ordersAdapter.notifyDataSetChanged()

            if (count > 0) {
                bmActivity?.turnOnAlarmBar()
            } else {
                bmActivity?.turnOffAlarmBar()
            }
        }
    }

    override fun onAllergyCheck(
        error: ServerError?,
        allergyCode: String,
        allergyName: String
    ) {
        // Ignores its arguments and shows the unknown-allergies message. The ReloadOrdersAction it
        // passes requests the patient's orders again when invoked.
        showConfirmDialog(getString(R.string.error_allergies_unknown), ReloadOrdersAction(this, 1))
    }

    override fun onAllergyCheckFailed(error: ServerError?) {
        // Same message and action as onAllergyCheck, differing only in the kind value, which
        // ReloadOrdersAction handles identically.
        showConfirmDialog(getString(R.string.error_allergies_unknown), ReloadOrdersAction(this, 0))
    }

    /**
     * A valid result closes the OK dialog and reloads orders, and an invalid one shows the host's
     * confirm dialog.
     */
    override fun onAuthResult2(valid: Boolean) {

        if (valid) {
            bmActivity?.run {
                connectionHelper.hideDialog(DialogType.OK_ONLY)
            }

            // With no patient or no id, the OK dialog still closes but no reload is requested.
            if (domainItem?.hasPatient() == true && domainItem?.patientId != null) {
                bmActivity?.bmModule?.requestPatientOrders(domainItem!!.patientId!!)
            }
        }
        else {
            bmActivity?.showConfirmDialog()
        }
    }

    override fun resetState() {
        Logger2.debug(logTag2, "initializeData")

        // Same guarded request as in onAuthResult2 and ReloadOrdersAction. Nothing happens without
        // a patient id, host activity or module.
        if (domainItem?.hasPatient() == true && domainItem?.patientId != null) {
            bmActivity?.bmModule?.run {
                requestPatientOrders(domainItem!!.patientId!!)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        Logger2.debug(logTag2, "onCreateView")

        val view = createView(R.layout.fragment_order, inflater, container)

        val fab: FloatingActionButton = view.findViewById(R.id.fab_prescription)

        // The prescription button depends on the EXECUTION/EXTRA_PRESCRIPTION capability
        bmActivity?.run {
            // A match of EXECUTION and EXTRA_PRESCRIPTION, compared ignoring case, shows the button
            // and leaves early. Otherwise, including without EXEC_OTHER or a module, it is hidden.
            // Neither runs without a host activity.
            if (hasPermission("EXEC_OTHER")) {
                val module = bmModule
                if (module != null) {
                    for (entry in module.capabilities.entries) {
                        val group = entry as Entry
                        if (group.name.equals("EXECUTION", true)) {
                            for (option in group.options) {
                                if (option.name.equals("EXTRA_PRESCRIPTION", true)) {
                                    fab.show()
                                    return@run
                                }
                            }
                        }
                    }
                }
            }
            fab.hide()
        }
        // The listener is attached whether the button ended up shown or hidden.
        fab.setOnClickListener(FabClickListener(FLAG_NONE, this))

        // When the barcode button is not visible, this button moves to the bottom center. The cast
        // throws if its layout params are not FrameLayout.LayoutParams.
        if (fabBarcode.visibility != View.VISIBLE) {
            val params = fab.layoutParams as FrameLayout.LayoutParams
            params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            fab.layoutParams = params
        }

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // The item has no id, so onOptionsItemSelected recognizes it by its title string.
        val item1 = menu.add(getString(R.string.lbl_menu_tools))

        // The icon matches showAll when the menu is built: a filled flag when off, the selected
        // flag when on.
        item1.setIcon(
            when (showAll) {
                false -> R.drawable.ic_menu_filled_flag
                else -> R.drawable.ic_menu_flag_selected
            })

        item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        Logger2.verbose(logTag2, "onOptionsItemSelected")

        // Items are matched by title text against the same string resources used to build the
        // menu.
        when (item.title) {
            getString(R.string.lbl_menu_tools) -> {
                // Each press flips showAll, copies it into every current order's dirty flag, swaps
                // the icon and redraws all rows. Orders loaded later get fresh ItemState objects.
                showAll = !showAll

                ordersAdapter.run {
                    for (entry: ItemState in this@OrdersFragment.orders) {
                        entry.dirty = showAll
                    }
                }

                when (showAll) {
                    true -> {
                        item.setIcon(R.drawable.ic_menu_flag_selected)
                    }
                    else -> {
                        item.setIcon(R.drawable.ic_menu_filled_flag)
                    }
                }

                ordersAdapter.notifyDataSetChanged()
            }
            getString(R.string.lbl_menu_application_settings) -> {
            }
        }

        // The return value always comes from the superclass, even for the tools item handled
        // above.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        Logger2.debug(logTag2, "onPause")
        // Unregisters only if onResume registered a receiver.
        timeReceiver?.apply {
            unregisterReceiver(context)
        }
    }

    override fun onResume() {
        super.onResume()
        Logger2.debug(logTag2, "onResume")
        // Registered again on every resume, which pairs it with the unregister in onPause.
        timeReceiver = DGMActionTimeReceiver.registerReceiver(context, timeListener)
    }

    companion object {

        /**
         * Flag given to the prescription button's FabClickListener.
         */
        const val FLAG_NONE = 0x00

    }
}
