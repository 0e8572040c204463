/*
 * Shows one device's name, serial, code and tinted icon in a dialog, with a list of its parameters
 * rebuilt from deviceParams each time refreshDeviceParams runs. onCreateView binds the views and
 * creates two main-thread handlers. onResume then calls refreshDeviceParams, which fills the list
 * and schedules refreshTask after refreshIntervalMs and timeTask after one second to keep the
 * "last updated" text current. onPause removes both tasks from both handlers, so the handlers must
 * exist, which they do only after onCreateView.
 */
package identity.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.collections.ViewUtils
import app.list.DeviceParamAdapter
import app.ui.dispatch.BedInfo
import app.ui.dispatch.DeviceParamRow
import app.ui.dispatch.DeviceInfo
import common.ToastUtils
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DeviceDetailsDialogFragment(val activity: IDActivity, val device: DeviceInfo) :
    DialogFragment() {
    val logTag: String = DeviceDetailsDialogFragment::class.simpleName!!

    /**
     * Source of the list rows and of the last-update time; every alias must parse as a UTC
     * yyyyMMddHHmmss timestamp for updateLastUpdateText.
     */
    var deviceParams: MutableList<BedInfo> = mutableListOf()
    private val paramsAdapter = DeviceParamAdapter()
    var mListener: DeviceListFragment? = null

    //Loader and Notifications
    private lateinit var dialogLoader: View
    private lateinit var paramsLoader: ProgressBar
    lateinit var noDeviceParamsAlert: TextView

    //Controls and Views
    private lateinit var closeDialogButton: View
    lateinit var refreshParamsButton: View

    //Labels
    private lateinit var txtDeviceName: TextView
    private lateinit var txtDeviceSerial: TextView
    lateinit var txtDeviceLabel: TextView
    private lateinit var txtLastUpdate: TextView
    private lateinit var imgDeviceDraw: AppCompatImageView

    lateinit var paramsRecycler: RecyclerView
    var refreshTimestamp: Long? = null

    /**
     * Selects the branch in refreshDeviceParams: true rebuilds the list and is then cleared; false
     * only shows a toast and reschedules.
     */
    var refreshPending = false
    lateinit var handler: Handler
    lateinit var timeHandler: Handler

    /**
     * One minute; the delay between refreshTask runs and between timeTask runs after its first
     * one-second start.
     */
    val refreshIntervalMs: Long = 60000L

    val refreshTask = object : Runnable {
        override fun run() {
            // Does nothing while refreshTimestamp is null; otherwise it reloads the list, which
            // schedules the next run.
            if (refreshTimestamp == null) return

            refreshDeviceParams()
        }
    }

    val timeTask = object : Runnable {
        override fun run() {
            updateLastUpdateText()
            // timeTask is first posted on timeHandler, but it reposts itself on handler. It keeps
            // running only while at least one parameter exists. Otherwise it removes its pending
            // posts from handler and stops.
            if (deviceParams.isNotEmpty()) {
                handler.postDelayed(this, refreshIntervalMs)
            } else {
                handler.removeCallbacks(this)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger2.debug(logTag, "onCreateView IDDialogFragment")
        val view = inflater.inflate(R.layout.dialog_devices, container, false)

        //Loaders
        paramsLoader = view.findViewById(R.id.paramsLoader)

        //Param Views
        paramsRecycler = view.findViewById(R.id.paramsRecycler)
        txtDeviceName = view.findViewById(R.id.txtDeviceName)
        txtDeviceSerial = view.findViewById(R.id.txtDeviceSerial)
        txtDeviceLabel = view.findViewById(R.id.txtDeviceMac)
        imgDeviceDraw = view.findViewById(R.id.imgDeviceDraw)

        //Controls
        closeDialogButton = view.findViewById(R.id.closeId)
        refreshParamsButton = view.findViewById(R.id.refreshParamsBtn)
        noDeviceParamsAlert = view.findViewById(R.id.noDeviceParamsAlert)
        dialogLoader = view.findViewById(R.id.dialogLoader)
        txtLastUpdate = view.findViewById(R.id.txtLastUpdate)

        //Setup Views
        dialogLoader.visibility = View.VISIBLE
        paramsLoader.visibility = View.VISIBLE

        txtDeviceName.text = device.name
        txtDeviceSerial.text = device.serial
        // A null or blank code is shown as "--".
        txtDeviceLabel.text = if (device.code.isNullOrBlank()) "--" else device.code
        // The value from computeLength is used directly as a drawable resource id.
        val drawableId = device.computeLength()
        imgDeviceDraw.setImageResource(drawableId)
        imgDeviceDraw.setColorFilter(ContextCompat.getColor(activity, R.color.golden))

        //Actions
        closeDialogButton.setOnClickListener(DialogButtonListener(this, 0))
        // The close button gets index 0 and refresh gets index 1; the refresh button is hidden
        // further down.
        refreshParamsButton.setOnClickListener(DialogButtonListener(this, 1))
        dialogLoader.visibility = View.GONE

        // Both handlers post to the main thread, so the posted tasks may touch views.
        handler = Handler(Looper.getMainLooper())
        timeHandler = Handler(Looper.getMainLooper())
        refreshParamsButton.visibility = View.GONE

        return view
    }

    fun refreshDeviceParams() {
        Logger2.debug(logTag, "updateDeviceSnapshot IDDialogFragment")
        if (refreshPending) {
            paramsLoader.visibility = View.VISIBLE
            // Rows are rebuilt from deviceParams on every pass, with a null label, description or
            // unit turned into an empty string; the layout manager and adapter are also reassigned
            // each time.
            paramsAdapter.deviceParams = deviceParams.map { DeviceParamRow(it.label ?: "", it.description ?: "", it.unit ?: "") }
            paramsRecycler.layoutManager = LinearLayoutManager(activity)
            paramsRecycler.adapter = paramsAdapter
            paramsAdapter.notifyDataSetChanged()

            if (deviceParams.isNotEmpty()) {
                paramsRecycler.visibility = View.VISIBLE
                noDeviceParamsAlert.visibility = View.GONE
                updateLastUpdateText()
                // Example with two parameters: refreshTask runs again after 60000 ms and timeTask
                // after 1000 ms, and from then on timeTask repeats every 60000 ms on handler.
                handler.postDelayed(refreshTask, refreshIntervalMs)
                timeHandler.postDelayed(timeTask, 1000)
            }

            paramsLoader.visibility = View.GONE
            refreshPending = false
        } else {
            // When nothing is pending the list is shown as it stands and refreshTask is
            // rescheduled; timeTask starts only when there is a parameter whose time can be shown.
            ToastUtils.showToast(activity, getString(R.string.request_device_refresh_pending))
            paramsRecycler.visibility = View.VISIBLE
            noDeviceParamsAlert.visibility = View.GONE
            handler.postDelayed(refreshTask, refreshIntervalMs)
            if (deviceParams.isNotEmpty()) timeHandler.postDelayed(timeTask, 1000)
        }
    }

    fun updateLastUpdateText() {
        // Each alias is parsed as UTC and the latest one becomes lastDate, so this requires a
        // non-empty deviceParams whose aliases all parse.
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        var lastDate: Date? = deviceParams.maxBy { dateFormat.parse(it.alias) }.let {
            dateFormat.parse(
                it.alias
            )
        }
        // The span is rounded to minutes, so a latest alias three minutes before now gives text
        // such as "3 minutes ago", passed as the single argument of the device_param_last_updated
        // format.
        val relative = DateUtils.getRelativeTimeSpanString(
            lastDate!!.time,
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS
        ).toString()

        ViewUtils.setFormattedText(arrayOf<Any>(relative), 1, getString(R.string.device_param_last_updated), txtLastUpdate)
    }

    override fun onResume() {
        super.onResume()
        // Each resume reloads the list and restarts the timers that onPause removed.
        this@DeviceDetailsDialogFragment.refreshDeviceParams()

        // The key listener is installed here because the dialog exists once the fragment is
        // resumed.
        dialog!!.setOnKeyListener(DialogKeyListener(this, 0))
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refreshTask)
        handler.removeCallbacks(timeTask)
        // timeTask may be waiting on either handler, because it is first posted on timeHandler and
        // then reposts itself on handler, so it is removed from both.
        timeHandler.removeCallbacks(timeTask)
    }

    override fun onStart() {
        super.onStart()
        Logger2.debug(logTag, "onStart IDDialogFragment")
        dialog?.window?.let {
            // The window takes the full width and the height of its content, and its transparent
            // background leaves only the inflated layout visible.
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
}
