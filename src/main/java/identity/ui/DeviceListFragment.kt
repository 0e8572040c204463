package identity.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.error.ServerError
import app.identity.AttachState
import app.identity.IdentityHint
import app.list.DeviceListAdapter
import scan.ScanMode
import app.ui.dispatch.BedCounter
import app.ui.dispatch.BedInfo
import app.ui.dispatch.DeviceInfo
import app.ui.dispatch.PatientRecord
import common.ToastUtils
import com.dorsaza.app.digistatmobile.R
import core.DomainItem
import core.DomainItemContainer
import java.util.Locale

/**
 * A fragment representing a list of Items.
 */
class DeviceListFragment : BaseIdentityFragment() {

    var selectedPatient: PatientRecord? = null
    lateinit var selectedPatientView: View
    var patient: DomainItem? = null
    lateinit var textNoDevices: TextView
    lateinit var listDevices: RecyclerView
    lateinit var mobjDeviceAdapter: DeviceListAdapter

    /**
     * While this is non-null, onDevicesLoaded pushes every non-empty device list into the dialog.
     * It tracks the highest alias value as a number, with a null alias counting as 0; for example,
     * aliases "100", null and "250" give 250. refreshPending is set the first time, and again
     * whenever that maximum changes.
     */
    var deviceDialog: DeviceDetailsDialogFragment? = null
    lateinit var waitDataLoader: View

    val logTag = DeviceListFragment::class.simpleName!!

    /**
     * Method is triggered when data about Patient devices is loaded
     */
    override fun onDevicesLoaded(error: ServerError?, list: List<*>?) {
        @Suppress("UNCHECKED_CAST")
        val devices = (list ?: return) as MutableList<BedInfo>
        // no error
        if (error == null) {
            // hide placeholder
            waitDataLoader.visibility = View.GONE
            // check if dialogFragment is active
            deviceDialog?.let { dialog ->
                // have non-empty list
                if (devices.isNotEmpty()) {
                    // find latest refresh time
                    var latestTimestamp = devices.map {
                        (it.alias?.toLong() ?: 0L)
                    }.maxByOrNull { it } ?: 0L
                    // check if timestamp was not set
                    if (dialog.refreshTimestamp == null) {
                        // set it to the latest one
                        dialog.refreshTimestamp = latestTimestamp
                        // set pending flag
                        dialog.refreshPending = true
                    }
                    else {
                        // check whether the latest one differs from the local value
                        if (dialog.refreshTimestamp != latestTimestamp) {
                            // save it to the dialog
                            dialog.refreshTimestamp = latestTimestamp
                            // set pending flag
                            dialog.refreshPending = true
                        }
                    }
                    // check if old list is non-empty and has pending state
                    if (dialog.deviceParams.isNotEmpty() && dialog.refreshPending) {
                        // clear it
                        dialog.deviceParams.clear()
                    }
                    // The new list replaces the stored one whether or not a refresh was pending.
                    // The clear above only empties the previous list object.
                    dialog.deviceParams = devices
                    // check if dialog is not visible - need to show it
                    if (!dialog.isVisible) {
                        // A hidden dialog is shown again with the new list. A visible one is
                        // refilled in place.
                        dialog.show(idActivity.supportFragmentManager, logTag)
                    }
                    else {
                        // fill dialog with obtained params
                        dialog.refreshDeviceParams()
                    }
                } else {
                    // if list is empty and we don't have any older params stored
                    if (dialog.deviceParams.isEmpty()) {
                        // show the not-found message
                        ToastUtils.showToast(idActivity, getString(R.string.patient_data_not_found))
                    }
                    // no new data but we have some older one
                    else if (dialog.deviceParams.isNotEmpty()) {
                        // show warning and don't update
                        ToastUtils.showToast(idActivity, getString(R.string.patient_data_not_found))
                        // check if dialog is visible
                        if (dialog.isVisible)
                            // just fill it with older, recently in the list result
                            dialog.refreshDeviceParams()
                    }
                }
            }
        }
    }

    override fun onServiceBound() {
        // Throws if no patient is selected or the patient id is not a decimal integer.
        idActivity.module?.requestAssignedDevicesById(selectedPatient!!.patient.id.toInt())
    }

    override fun onDeviceDetached(device: DeviceInfo, error: ServerError?) {
        super.onDeviceDetached(device, error)
        // The safe calls still end in !!, so a missing selected patient or patient throws here.
        idActivity?.module?.requestAssignedDevicesById(selectedPatient?.patient?.id!!.toInt())
    }

    /**
     * Only a visible dialog is dismissed and dropped. A hidden one stays referenced, so the next
     * device load shows it again.
     */
    fun closeDialog() {
        if (deviceDialog != null) {
            if (deviceDialog!!.isVisible) {
                deviceDialog!!.dismiss()
                deviceDialog = null
            }
        }

        Logger2.debug(logTag, "closed IDDialogFragment")
    }

    override fun onError(message: String?) {
        Logger2.verbose(logTag, String.format("onPatientEdited: patientID=%s", message))
        // Reacts only when the message equals the selected patient's id, ignoring case.
        if (selectedPatient?.hasPatient() == true && selectedPatient!!.patient.id.equals(message, true)) {
            // Repeats the binding done in onCreateView, choosing the call by the same settings
            // flag.
            datePicker = com.google.android.material.datepicker.PatientHeader(view)
            if (idActivity.serviceHelper.service.isAnonymized()) {
                datePicker.showItem(selectedPatient!!.item, idActivity.serviceHelper.service.isAnonymized())
            } else {
                datePicker.showPatient(context, idActivity.patientFormat, DomainItemContainer(selectedPatient!!.item))
            }
        }
    }

    override fun onClear2() {
        idActivity?.module?.requestAssignedDevicesById(selectedPatient?.patient?.id!!.toInt())
    }

    override fun onDeviceAssignedInfoUpdate(device: DeviceInfo, error: ServerError?) {
        super.onDeviceAssignedInfoUpdate(device, error)
        Logger2.verbose(logTag, "onDeviceAssignedInfoUpdate")

        // beds is dereferenced with !!, so a bedList whose beds are null throws here.
        if ((error == null) && (selectedPatient != null) && (selectedPatient!!.bedList != null) && selectedPatient!!.bedList!!.beds!!.isNotEmpty()) {
            var isDevicePresent = false

            // update device assign and status info
            for (current in selectedPatient!!.bedList!!.beds!! as ArrayList<DeviceInfo>) {
                // Every entry with a matching key takes the new code, not just the first one.
                if (current.getDeviceKey().equals(device.getDeviceKey())) {
                    current.code = device.code
                    isDevicePresent = true
                }
            }

            // the updated device was not found in the list
            if (!isDevicePresent) {
                // request device update
                val module = idActivity?.module
                // The device is unknown locally, so the whole assigned list is requested again
                // instead of inserting it.
                if (module != null) {
                    module.requestAssignedDevicesById(selectedPatient!!.patient!!.id.toInt())
                } else {
                    Logger2.warn(logTag, "onDeviceAssignedInfoUpdate: WARN: no activity or no module!")
                }
            }
            // we have to only refresh DeviceListAdapter
            else {
                // The adapter items hold the same DeviceInfo objects as bedList.beds, so the
                // in-place code update only needs a redraw.
                mobjDeviceAdapter.notifyDataSetChanged()

                // refresh dialog if it is active
                deviceDialog?.let {
                    if (it.isVisible) {
                        var patientLabel = device.code
                        // A null or blank code is shown as "--".
                        patientLabel = if ((patientLabel == null || patientLabel.isBlank())) "--" else patientLabel
                        it.txtDeviceLabel.text = patientLabel
                    }
                }
            }
        }
    }

    override fun onDeviceAttached(device: DeviceInfo, error: ServerError?) {
        super.onDeviceAttached(device, error)
        idActivity?.module?.requestAssignedDevicesById(selectedPatient?.patient?.id!!.toInt())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Logger2.debug(logTag, "onCreateView")
        val view = inflater.inflate(R.layout.fragment_device_list_wrapper2, container, false)
        selectedPatientView = view.findViewById(R.id.selectedPatient)
        contentView = view.findViewById(R.id.content)
        listDevices = view.findViewById(R.id.device_list)
        textNoDevices = view.findViewById(R.id.text_no_devices)
        waitDataLoader = view.findViewById(R.id.wait_data_loader)

        if (idActivity != null) {
            try {
                // The patient is set up only when nothing is attached. Otherwise the view keeps
                // its layout defaults.
                if (idActivity.flow == null || idActivity.flow == AttachState.NONE ) {
                    // create the patient record from the given item when none is selected yet
                    if ((idActivity.patient == null) && (patient != null)) {
                        // A record is built from the given item only when the activity has no
                        // selection yet.
                        idActivity.setCurrentPatient(PatientRecord(patient!!))
                    }

                    if (idActivity.patient != null) {
                        this.selectedPatient = idActivity.patient
                        contentView.visibility = View.VISIBLE
                        selectedPatientView.visibility = View.VISIBLE
                        // request the devices assigned to the patient
                        if (idActivity.module != null) {
                            idActivity.module?.requestAssignedDevicesById(selectedPatient!!.patient.id.toInt())
                        }

                        datePicker = com.google.android.material.datepicker.PatientHeader(view)
                        if (idActivity.serviceHelper.service.isAnonymized()) {
                            datePicker.showItem(selectedPatient!!.item, idActivity.serviceHelper.service.isAnonymized())
                        } else {
                            datePicker.showPatient(context, idActivity.patientFormat, DomainItemContainer(selectedPatient!!.item))
                        }
                    } else {
                        selectedPatientView.visibility = View.GONE
                    }
                }
            } catch (ex: Exception) {
                // The error is only logged. The inflated view is still returned with whatever
                // state was reached.
                Logger2.error(
                    logTag,
                    String.format(Locale.getDefault(), "onCreateView::ERR: message=%s", ex.message)
                )
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        val activity = idActivity
        if (activity != null) {
            activity.setActionBarTitle(getString(R.string.device_list_fragment_title))
        } else {
            Logger2.warn(logTag, "onResume: WARN: activity is null!")
        }
    }

    override fun onDeviceDriverEdited(error: ServerError?) {
        // A retry repeats the same assigned-devices request for the selected patient.
        idActivity?.module?.requestAssignedDevicesById(selectedPatient?.patient?.id!!.toInt())
    }

    /**
     * Method is triggered when BedCounter record has been found
     */
    override fun onAssignedDevicesByIDReceived(bedCounter: BedCounter?, error: ServerError?) {
        // A missing record or any error leaves the list unchanged.
        if ((bedCounter != null) && (error == null)) {
            if (selectedPatient == null) {
                // Falls back to the activity's selection when this fragment has none. If that is
                // also null, the !! below throws.
                selectedPatient = idActivity.patient
            }

            // Kept so onPatientCreated can update device codes in place later.
            selectedPatient!!.bedList = bedCounter
            // check if scanner is single mode and has no selected item `then turn
            // off scanner`
            if ((idActivity.scanMode === ScanMode.SINGLE) && !idActivity.module!!.hasSelectedItem()) {
                // turn off scanner
                idActivity.barcodeReceiver?.unregisterBarcodeReceiver(idActivity.applicationContext)
            }
            // Flat list of IdentityHint headers and DeviceInfo rows. For example, 2 active and 1
            // inactive device give [hint(true), a1, a2, hint(false), n1]. A section with no
            // devices gets no header.
            val data = ArrayList<DeviceInfo>()

            // split list of available beds on Active and Non-Active ones
            val actives = ArrayList<DeviceInfo>()
            val nonActives = ArrayList<DeviceInfo>()
            for (current in selectedPatient?.bedList?.beds!! as ArrayList<DeviceInfo>) {
                if (current.active) {
                    actives.add(current)
                } else {
                    nonActives.add(current)
                }
            }

            // check if there is any active device and it's count is greater than 0
            // `then insert Section Header of active devices`
            if (actives.isNotEmpty()) {
                data.add(IdentityHint(idActivity, true))
                data.addAll(actives)
            }

            // check if there is any Non-Active device & it's count is greater than 0
            // `then insert Section Header of Non-Active devices`
            if (nonActives.isNotEmpty()) {
                data.add(IdentityHint(idActivity, false))
                data.addAll(nonActives)
            }

            // check for presence of data to updateListAdapter
            if (data.isNotEmpty()) {
                // create ListAdapter with the list of pulled items
                mobjDeviceAdapter = DeviceListAdapter()
                // A new adapter is built on every record. onPatientCreated notifies whichever
                // adapter was assigned last.
                mobjDeviceAdapter.items = data
                mobjDeviceAdapter.fragment = this

                // assign it to listView
                listDevices.layoutManager = LinearLayoutManager(idActivity)
                // The layout manager is replaced along with the adapter on each load.
                listDevices.adapter = mobjDeviceAdapter
                // using adapter we notify that
                mobjDeviceAdapter.notifyDataSetChanged()

                // make ListView visible
                listDevices.visibility = View.VISIBLE
                // make 'No devices' label hidden
                textNoDevices.visibility = View.GONE
            } else {
                // hide ListView if there was no devices
                listDevices.visibility = View.GONE
                // show the message about absent of any device
                textNoDevices.visibility = View.VISIBLE
            }

            // hide content
            contentView.visibility = View.GONE
        }
    }
}
