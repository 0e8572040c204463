package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.error.ServerError
import app.list.ExpandableAdapter
import com.dorsaza.app.digistatmobile.R
import core.DomainItem
import identity.ui.ConfirmFragment
import identity.ui.DeviceListFragment
import identity.ui.PatientItemHolder

/**
 * Identity status screen: shows the devices of [patient], or with no patient each patient that holds
 * devices, with them; [initialTab] is the tab it was opened on.
 */
class DataPoint : ConfirmFragment() {
    var patient: DomainItem? = null
    var initialTab = 0
    private val containerId = View.generateViewId()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (patient == null) {
            val list = RecyclerView(inflater.context)
            list.layoutManager = LinearLayoutManager(inflater.context)
            val rows = ExpandableAdapter()
            rows.items = ArrayList<Any>()
            rows.host = PatientItemHolder(this)
            list.adapter = rows
            adapter = rows
            recyclerView = list
            return list
        }
        val content = FrameLayout(inflater.context)
        content.id = containerId
        return content
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (patient == null) {
            idActivity?.module?.requestAssignedDevices()
            return
        }
        val devices = DeviceListFragment()
        devices.patient = patient
        childFragmentManager.beginTransaction().replace(view.id, devices).commit()
    }

    override fun onServiceBound() {
        if (patient == null) idActivity?.module?.requestAssignedDevices()
    }

    override fun onResume() {
        super.onResume()
        if (patient == null) idActivity?.setActionBarTitle(getString(R.string.device_list_fragment_title))
    }

    override fun onAssignedDevicesReceived(patientsList: ArrayList<*>?, result: ServerError?) {
        val rows = adapter ?: return
        if (result == null && patientsList != null) {
            rows.formatter = idActivity?.patientFormat
            rows.items = patientsList
            rows.notifyDataSetChanged()
        }
    }
}
