/*
 * Shows a dialog that lists CDSS devices and, when a parameter is supplied, an editor for that
 * parameter's value. onCreate wires the views, gives both adapters the same DispatchingCallback
 * and each button a numbered DialogActionListener, and installs this dialog as the activity's
 * callback handler. It then shows the loader, posts a delayed task and asks the bound service to
 * start monitoring the selected item. The loading flag and the visibility of loader, list and
 * empty state move together: onCreate turns the loader on, hideLoader reveals the list, and
 * showEmptyState swaps the list for the empty view. domainItem, and any cdssParam, inputMode and
 * operator values, must be set before the dialog is created, because onCreate reads them once.
 */
package app.zentalin.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.View
import android.view.Window
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.cdss.driver.CdssDevice
import app.cdss.driver.CdssParam
import app.cdss.driver.CdssParamInputType
import app.cdss.driver.DeviceInfo
import app.cdss.model.ComparisonOperator
import app.cdss.model.DataSection
import app.cdss.model.DeviceListState
import app.clicks.DispatchingCallback
import app.dialog.ResultCallback
import app.reflect.model.BitmapSaver
import app.vitals.row.CallbackHandler
import core.DomainItem
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import com.dorsaza.app.digistatmobile.modules.zentalin.CCModule
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.app.digistatmobile.ui.DGMRecyclerViewWithMaxHeight
import zentalin.ui.DeviceAdapter
import zentalin.ui.DeviceListAdapter
import settings.QuareriaSettings
import identity.ui.ItemSelectListener
import app.ui.filters.DecimalInputFilter

/**
 * The CCActivity serves as the Dialog context and is also kept in the activity field for the
 * adapters and the callback handler. Monitoring goes through ownerActivity instead, which must
 * also be a CCActivity.
 */
class DeviceMonitorDialog(activity: CCActivity) : Dialog(activity) {
    val logTag: String = DeviceMonitorDialog::class.java.simpleName
    /**
     * 10000 ms is 10 seconds. This is the delay before DialogDelayedTask with code 1 is posted to
     * the main thread.
     */
    private var LOADER_TIMEOUT: Long = 10000

    lateinit var viewEmptyState: View
    lateinit var loaderView: View
    lateinit var devicesRecyclerView: DGMRecyclerViewWithMaxHeight
    lateinit var devicesAdapter: DeviceListAdapter
    lateinit var driverConfigurationsAdapter: DeviceAdapter
    lateinit var layoutManager: LinearLayoutManager
    var headerView: View? = null
    var okButton: View? = null
    var addButton: View? = null
    var removeButton: View? = null
    lateinit var cancelView: View
    lateinit var warnView: View
    lateinit var showDriverConfigView: View
    lateinit var hideDriverConfigView: View
    /**
     * Starts true to match the loader that onCreate shows; in this class only hideLoader sets it
     * to false.
     */
    var loading = true
    /**
     * Passed to devicesAdapter when onCreate builds it.
     */
    val devices: ArrayList<CdssDevice> = ArrayList()
    var cdssDevice: CdssDevice? = null
    var cdssParam: CdssParam? = null
    var deviceInfo: DeviceInfo? = null
    /**
     * onCreate reads its ordinal to choose the initial interval spinner position, and an ordinal
     * above 5 makes onCreate throw.
     */
    var operator: ComparisonOperator = ComparisonOperator.EQUAL
    /**
     * FORMULA hides the value field, interval label and interval spinner and skips the spinner
     * setup. Any other value, including null, shows them.
     */
    var inputMode: DataSection? = DataSection.FORMULA

    val activity: CCActivity = activity
    lateinit var domainItem: DomainItem
    /**
     * onCreate replaces it with a state built from domainItem, so this default instance is never
     * the one sent to the service.
     */
    var selectedItem: DeviceListState? = DeviceListState()
    var listener: ResultCallback? = null

    /**
     * Read once from the activity at construction and used as the only decimal mark that the REAL
     * value field accepts.
     */
    private val decimalSeparator = activity.decimalSeparator

    /**
     * Both adapters share this single instance, which is built with this dialog.
     */
    val clickListener = DispatchingCallback(21, this)

    /**
     * Ends the loading phase started in onCreate by clearing the flag and showing the device list
     * with the empty state hidden, whether or not devices holds any entries.
     */
    fun hideLoader() {
        Logger2.verbose(logTag, "hideLoader")
        loading = false
        loaderView.visibility = View.GONE
        devicesRecyclerView.visibility = View.VISIBLE
        viewEmptyState.visibility = View.GONE
    }

    /**
     * Depends only on inputMode, so it must run after inputMode is set. The safe calls skip any
     * view missing from the layout instead of failing.
     */
    fun updateInputVisibility() {
        when (inputMode) {
            DataSection.FORMULA -> {
                findViewById<TextView?>(R.id.data_item)?.visibility = View.GONE
                findViewById<TextView?>(R.id.interval_label)?.visibility = View.GONE
                findViewById<Spinner?>(R.id.spinner_interval)?.visibility = View.GONE
            }

            else -> {
                findViewById<TextView?>(R.id.data_item)?.visibility = View.VISIBLE
                findViewById<TextView?>(R.id.interval_label)?.visibility = View.VISIBLE
                findViewById<Spinner?>(R.id.spinner_interval)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Leaves loaderView and the loading flag untouched, so calling it while the loader still shows
     * leaves both the loader and the empty view visible.
     */
    fun showEmptyState() {
        devicesRecyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.cdss_device_monitor_dialog)
        Logger2.debug(logTag, "onCreate")

        // A failure to clear the window background is only printed, and the dialog still opens
        // with its default background.
        try {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        viewEmptyState = findViewById(R.id.empty_state)
        val titleView = findViewById<TextView>(R.id.title)
        loaderView = findViewById(R.id.loader)
        devicesRecyclerView = findViewById(R.id.devices_recycler_view)
        // Both adapters read the same duhTheme setting, one as useAlternateIcons and the other as
        // compactMode, so a change to it affects both together.
        devicesAdapter = DeviceListAdapter(
            activity,
            devices).apply {
                useAlternateIcons =
                    QuareriaSettings.getInstance(this@DeviceMonitorDialog.context).duhTheme
                dataTimer = clickListener
            }

        driverConfigurationsAdapter =
            DeviceAdapter(
                activity,
                activity.driverConfigurations).apply {
                compactMode =
                    QuareriaSettings.getInstance(activity.applicationContext).duhTheme
                adapterCallback = clickListener
            }

        layoutManager = LinearLayoutManager(activity).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        devicesRecyclerView.layoutManager = layoutManager
        devicesRecyclerView.itemAnimator = DefaultItemAnimator()
        devicesRecyclerView.setHasFixedSize(false)
        devicesRecyclerView.adapter = devicesAdapter
        headerView = findViewById(R.id.header)
        okButton = findViewById(R.id.ok_button)
        // Each button gets a DialogActionListener with its own code, from 0 for OK to 5 for
        // remove. The cancel button is also kept as cancelView.
        okButton!!.setOnClickListener(DialogActionListener(this, 0))
        findViewById<View>(R.id.back_button).setOnClickListener(
            DialogActionListener(
                this,
                1
            )
        )
        findViewById<View>(R.id.cancel_button).setOnClickListener(
            DialogActionListener(
                this,
                2
            )
        )
        findViewById<View>(R.id.delete_button).setOnClickListener(
            DialogActionListener(
                this,
                3
            )
        )

        addButton = findViewById(R.id.add_data)
        addButton!!.setOnClickListener(DialogActionListener(this, 4))
        removeButton = findViewById(R.id.remove_data)
        removeButton!!.setOnClickListener(DialogActionListener(this, 5))
        cancelView = findViewById(R.id.cancel_button)
        warnView = findViewById(R.id.dialog_device_monitor_warning)
        showDriverConfigView = findViewById(R.id.dialog_device_monitor_show_drivers_configurations)
        hideDriverConfigView = findViewById(R.id.dialog_device_monitor_hide_drivers_configurations)

        // Reads the lateinit domainItem, so it throws UninitializedPropertyAccessException if the
        // caller has not set it before the dialog is created.
        selectedItem = DeviceListState(domainItem)

        // Replaces whatever acquisition handler the activity held with one that routes code 23 to this
        // dialog.
        activity.callbackHandler = CallbackHandler(23, this)

        // The interval spinner is populated only when inputMode is not FORMULA, which is the same
        // case in which updateInputVisibility shows it.
        if (inputMode != DataSection.FORMULA) {
            Logger2.verbose(logTag, "setupSpinnerIntervals")
            // Six labels at indices 0 to 5, which the selection below relies on.
            val timeIntervals = arrayListOf(
                context.getString(R.string.last_minute),
                context.getString(R.string.last_5min),
                context.getString(R.string.last_15min),
                context.getString(R.string.last_hour),
                context.getString(R.string.last_4hours),
                context.getString(R.string.now)
            )

            val spinnerInterval = findViewById<Spinner>(R.id.spinner_interval)
            common.ToastUtils.applySpinnerStyle(spinnerInterval)
            val arrayAdapter = ValueSpinnerAdapter(
                timeIntervals,
                this,
                activity.baseContext
            )
            arrayAdapter.setDropDownViewResource(R.layout.spinner_list_item)
            spinnerInterval.adapter = arrayAdapter
            spinnerInterval.onItemSelectedListener = ItemSelectListener(this, 1)

            // The spinner position follows the operator's declaration order
            val level: Int = when (operator.ordinal) {
                0 -> 0
                1 -> 1
                2 -> 2
                3 -> 3
                4 -> 4
                5 -> 5
                else -> throw NoWhenBranchMatchedException()
            }

            spinnerInterval.setSelection(level)
        }

        // This is the inline counterpart of hideLoader: the loader shows and both the list and the
        // empty state stay hidden until hideLoader or showEmptyState changes them.
        Logger2.verbose(logTag, "showLoader")
        loading = true
        loaderView.visibility = View.VISIBLE
        devicesRecyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.GONE

        // Posted on the main looper, so it runs on the UI thread after LOADER_TIMEOUT whether or
        // not a monitor request is sent below.
        Handler(Looper.getMainLooper()).postDelayed(
            DialogDelayedTask(this, 1),
            LOADER_TIMEOUT
        )

        // The cast throws if the owner activity is not a CCActivity, including when no owner was
        // set.
        val ccActivity = ownerActivity as CCActivity
        val item = selectedItem
        // A labelled block, so the unknown-item case can leave early with return@startMonitor and
        // the parameter setup below still runs.
        run startMonitor@{
            // When the service is not bound, no request is sent and the loader stays visible.
            if (ccActivity.serviceHelper.serviceBound) {
                val module: CCModule = ccActivity.ccModule!!
                val moduleTag = module.TAG
                Logger2.verbose(moduleTag, "startMonitor: bed=%s".format(item))
                if (item == null) {
                    Logger2.warn(moduleTag, "startMonitor: WARN: item is null!")
                } else {
                    // If the module is already monitoring a known item, that item is stopped
                    // before the new one is recorded. An unknown current item aborts without
                    // starting anything. For example, if module.monitor holds bed X and this
                    // dialog's item is bed Y, stopMonitor(X) runs, then monitor becomes Y and
                    // MonitorStart_RQ is sent with Y's bedId.
                    if (module.monitoring) {
                        Logger2.warn(moduleTag, "startMonitor: WARN: already acquiring!")
                        val acquiringItem = module.monitor
                        if (acquiringItem == null) {
                            Logger2.warn(moduleTag, "startMonitor: WARN: already acquiring an unknown item!")
                            return@startMonitor
                        }
                        module.stopMonitor(acquiringItem)
                    }
                    // Set before the message is sent, so the module is marked as monitoring even
                    // if sendMessage throws.
                    module.monitoring = true
                    module.monitor = item
                    // The four placeholders are source module, destination module, command and
                    // item ID. For example, the arguments ZENTALIN,
                    // ZentaLinManager, MonitorStart_RQ and the ID fill the envelope in
                    // that order.
                    val messageFormat =
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><ID>%s</ID></Body></MobileMessage>"
                    SavedStateHelpers.logInfo(
                        "startMonitor: %s", 1, moduleTag,
                        arrayOf<Any>(
                            messageFormat.format(
                                "ZENTALIN", "ZentaLinManager", "MonitorStop_RQ",
                                item.item.bedId
                            )
                        )
                    )
                    // Both the !! and the cast throw if the module has no service holder or if
                    // that holder is of another type.
                    val service = module.serviceHolder!!.holder as DGMService
                    service.sendMessage(
                        messageFormat.format(
                            "ZENTALIN", "ZentaLinManager", "MonitorStart_RQ",
                            item.item.bedId
                        )
                    )
                }
            }
        }

        // The parameter editor appears only when cdssParam was set before creation; otherwise the
        // dialog remains a device list.
        if (cdssParam != null) {
            when (cdssParam!!.inputType) {
                CdssParamInputType.STRING -> findViewById<TextView?>(R.id.data_item)!!.inputType =
                    InputType.TYPE_CLASS_TEXT

                CdssParamInputType.INT -> findViewById<TextView?>(R.id.data_item)!!.inputType =
                    InputType.TYPE_CLASS_TEXT

                // REAL fields take signed decimals, and the key listener limits typing to digits,
                // the activity's decimal separator and a minus sign. For example, with a comma
                // separator, -12,5 can be typed but 12.5 cannot.
                CdssParamInputType.REAL -> {
                    findViewById<TextView?>(R.id.data_item)!!.inputType =
                        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    findViewById<TextView?>(R.id.data_item)!!.keyListener = DigitsKeyListener.getInstance(
                        "0123456789" + decimalSeparator + "-"
                    )
                    findViewById<TextView?>(R.id.data_item)!!.filters = arrayOf<InputFilter>(
                        DecimalInputFilter(0)
                    )
                }
            }

            // Swaps the device header for the parameter item and bottom bar, then fills in the
            // label, the formatted value and the description.
            findViewById<View>(R.id.devices_header).visibility = View.GONE
            findViewById<View>(R.id.item).visibility = View.VISIBLE
            findViewById<View>(R.id.bottomView).visibility = View.VISIBLE
            findViewById<TextView?>(R.id.param_title)!!.text = cdssParam!!.label
            val value = BitmapSaver.formatValue(this@DeviceMonitorDialog.context, cdssParam!!.value)
            findViewById<TextView?>(R.id.data_item)!!.text = value
            findViewById<TextView?>(R.id.interval_label)!!.text = cdssParam!!.description
            // Runs last so the inputMode visibility rule applies to the fields just filled; in
            // FORMULA mode the value and interval views stay hidden.
            updateInputVisibility()
        }
    }
}
