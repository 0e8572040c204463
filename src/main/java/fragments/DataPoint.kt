package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import core.DomainItem
import identity.ui.DeviceListFragment

/**
 * Identity status screen: shows the devices of [patient]; [initialTab] is the tab it was opened on.
 */
class DataPoint : Fragment() {
    var patient: DomainItem? = null
    var initialTab = 0
    private val containerId = View.generateViewId()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val content = FrameLayout(inflater.context)
        content.id = containerId
        return content
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val devices = DeviceListFragment()
        devices.patient = patient
        childFragmentManager.beginTransaction().replace(view.id, devices).commit()
    }
}
