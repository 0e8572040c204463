package app.cynelio.domain

import app.dataset.details.CallbackHolder
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.archive.Logger2
import app.backpress.BottomNavMenuController
import app.cdss.ui.DomainPatientFragment
import app.cynelio.listeners.ReasonFieldView
import app.ui.util2.LayoutCallback
import app.zentalin.ui.PatientSelectDialog
import core.DomainItem
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.commonlib.IGenericClickListener
import com.dorsaza.commonlib.ui.fabmenu.FABMenu
import com.dorsaza.commonlib.ui.fabmenu.FABMenuActionItem
import com.google.android.material.navigation.NavigationBarView
import common.ToastUtils
import dalrenex.NotchHelper

/**
 * Routes the clicks, selections and refreshes of a list, bar or menu to the screen that owns it;
 * [kind] tells which screen [target] is and what the event does there.
 */
class EventDispatcher(val kind: Int, val target: Any) : View.OnClickListener, IGenericClickListener,
    NavigationBarView.OnItemSelectedListener, FABMenu.OnActionSelectedListener, LayoutCallback {

    val tag: String = EventDispatcher::class.java.simpleName
    var view: View? = null
    var hasNotch = false
    var notchHelper: NotchHelper? = null

    constructor(target: Any, view: View) : this(KIND_DISMISS, target) {
        this.view = view
    }

    constructor(target: Any, hasNotch: Boolean, notchHelper: NotchHelper) : this(KIND_LAYOUT, target) {
        this.hasNotch = hasNotch
        this.notchHelper = notchHelper
    }

    override fun onClick(v: View) {
        when (kind) {
            KIND_DISMISS -> (target as Fragment).activity?.onBackPressedDispatcher?.onBackPressed()
            else -> onItemClick(v)
        }
    }

    override fun onClick(data: Any?) {
        onItemClick(data)
    }

    fun onItemClick(item: Any?) {
        Logger2.verbose(tag, String.format("onItemClick: kind=%d, item=%s", kind, item))
        when (kind) {
            1, 11 -> onPatientFormatChange()
            3 -> CallbackHolder(7, target).onSuccess(item as String)
            6 -> (target as android.app.Dialog).dismiss()
            7 -> (target as ReasonFieldView).viewReasonEditText.setText(item as String)
            10 -> (target as app.fennelia.ui.DeviceListFragment).run {
                when ((item as FABMenuActionItem).id) {
                    R.id.waveform_FAB_ID -> activity?.showWaveform(currentBed)
                    R.id.webCam_FAB_ID -> openWebCam()
                }
            }
            13 -> (target as app.cdss.ui.DomainItemsFragment).onPatientChanged(item as String)
            16 -> (target as PatientSelectDialog).run {
                if (!excludedPatients.remove(item)) excludedPatients.add(item as DomainItem)
                updateSelectedInfo()
            }
            17 -> (target as app.indications.view.IndicationListFragment).run {
                val module = parentActivity!!.serviceHelper.service.moduleRegistry!!.getModule((item as storage.FileEntry).checksum)
                parentActivity!!.startIntentSafely(module?.createLaunchIntent(selected!!.bedId, selected!!.patientId))
            }
            18 -> (target as app.indications.view.DomainItemsFragment).parentActivity!!.run {
                startIndicationsFragment(indicationsModule!!.patients.firstOrNull { it.patientId == item })
            }
            28 -> (target as app.enummap.DomainItemsFragment).onPatientIdChanged(item as String)
        }
    }

    /**
     * Redraws the owner's patient header once the patient's display format has changed.
     */
    fun onPatientFormatChange() {
        when (kind) {
            1 -> (target as DomainFragment).refreshOrders()
            11 -> (target as DomainPatientFragment).updatePatientFormat()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val controller = target as BottomNavMenuController
        if (controller.selectedItemId == item.itemId) {
            controller.selectCurrentItem()
            return false
        }
        val module = controller.findModuleById(item.itemId) ?: return false
        if (!controller.isOperationAllowed(module)) {
            ToastUtils.showToast(controller.activity, ContextCompat.getString(controller.activity, R.string.expired))
            return false
        }
        if (module.isEnabled() && !controller.serviceHelper.isLoggedIn) {
            ToastUtils.showToast(controller.activity, ContextCompat.getString(controller.activity, R.string.not_logged_in))
            return false
        }
        controller.openModule(module)
        return true
    }

    override fun onActionSelected(actionItem: FABMenuActionItem): Boolean {
        onItemClick(actionItem)
        return false
    }

    override fun onLayoutReady() {
        Logger2.verbose(tag, String.format("onLayoutReady: hasNotch=%s", hasNotch))
    }

    companion object {
        const val KIND_DISMISS = -1
        const val KIND_LAYOUT = -2
    }
}
