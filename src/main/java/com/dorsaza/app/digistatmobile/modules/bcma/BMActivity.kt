/*
 * Runs a screen that binds to a background service, looks up the module registered as "BCMA", and
 * swaps fragments in one container: a patient list, a patient's orders, an order detail or action
 * screen, and a witnessed confirmation screen. onCreate parses the launch intent into
 * pendingIntentData, pendingNavigation, command or moduleUri. onServiceBound later reads those
 * fields to choose the first fragment and then clears them. Service, connection and patient events
 * are passed on to the fragments that are visible at that moment. A PatientMatchState session
 * records whether the bed and patient checks were done, and buildActionItems reads it to list
 * warnings before an order action.
 */
package com.dorsaza.app.digistatmobile.modules.bcma

import android.app.Dialog
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.analytics.recorder.EventRecorder
import app.archive.Logger2
import app.backpress.ActivityBackHandler
import app.backpress.BottomNavMenuController
import app.cynelio.actions.NoteCollection
import app.cynelio.domain.BaseBmFragment
import app.cynelio.domain.BaseOrderFragment
import app.cynelio.domain.DomainFragment
import app.cynelio.domain.DomainItemsFragment
import app.cynelio.domain.OrderConfirmFragment
import app.cynelio.domain.OrderDetailFragment
import app.cynelio.domain.OrderSearchFragment
import app.cynelio.domain.OrdersFragment
import app.cynelio.listeners.AllergyDialog
import app.cynelio.listeners.ReasonFieldView
import app.cynelio.listeners2.ActionMode
import app.cynelio.listeners2.ActionType
import app.cynelio.listeners2.AllergyDialogListener
import app.cynelio.listeners2.DismissListener
import app.cynelio.listeners2.OrderStatus
import app.cynelio.listeners2.PatientEventListener
import app.cynelio.session.PatientMatchState
import app.callbacks3.UiCallback
import app.common.CallbackHandler
import app.dialog.ResultCallback
import app.cynelio.listeners.PatientConfirmDialog
import app.error.ServerError
import app.error.ErrorInfo
import app.lifecycle.ActivityLifecycleTracker
import app.media.DriverInfo
import app.model.Note
import app.model.display.Order
import app.modules2.KeyValuePair
import app.modules2.ModuleBase
import app.service.helper.ServiceBindingHelper
import app.transfer.TransferQueue
import app.ui.util2.DateUtils2
import utils.FileTypeResolver
import utils.ToastUtils
import Y3.UserInfo
import app.vitals.datasets.CallbackRouter
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.module.DGMBaseModuleActivity
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule
import com.dorsaza.app.digistatmobile.modules.fennelia.fragment.DGMBottomNavBar
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity
import com.dorsaza.commonlib.ui.UMSBarView
import core.BedInfo
import evvetia.EvveTia
import screen.ScreenUtils
import settings.QuareriaSettings
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Implements PatientEventListener so it receives refresh, domain, patient-edit and bed-info
 * events, and passes each one on to every visible fragment that also implements the interface.
 */
class BMActivity : DGMBaseModuleActivity(), PatientEventListener {

    companion object {
        const val DEFAULT_FLAG = 0
    }

    /**
     * Check state for this activity. onServiceBound sets bedCheckDone and bedCheckTime when a
     * launch command matches a bed, and resetSession clears them. OrderDetailFragment gets the
     * same object through bmSession, and buildActionItems reads its two flags.
     */
    val session: PatientMatchState
    /**
     * Holds the dialog most recently shown by showAllergyDialog, showTextInputDialog or
     * showPatientDialog. Each call replaces the reference, so only the latest dialog is kept here.
     */
    @JvmField var activeDialog: Dialog? = null

    /**
     * Created and registered in onCreate. backPressOnce toggles it, so that method must not run
     * before onCreate.
     */
    lateinit var backCallback: ActivityBackHandler

    /**
     * Set in onServiceBound and set to null in onPause. Most callers return early when it is null.
     * onReconnecting, onLogout and part of onServiceBound use !!, so they need a bound module.
     */
    var bmModule: BMModule? = null

    /**
     * Read from the "ModuleCommand" extra and can become null there. onServiceBound handles
     * "autocheck" and "-1" as special values and treats any other value as a bed name, then resets
     * the field to "".
     */
    var command: String? = ""
    /**
     * Read from the "ModuleUri" extra only when no "ModuleCommand" extra was present.
     */
    var moduleUri: Uri? = null
    /**
     * Replaced on every bind and every reconnect. Before a new controller is built, the old one's
     * popup is dismissed and its menu is cleared.
     */
    var navBarHelper: BottomNavMenuController? = null

    lateinit var navigationBarConfig: CallbackHandler
    lateinit var navView: DGMBottomNavBar
    /**
     * Patient/bed bundle from the launch intent. Its key is matched against the module's patient
     * ids once in onServiceBound, and then the field is cleared.
     */
    var pendingIntentData: KeyValuePair? = null

    /**
     * Filled only when the intent has no patient/bed bundle. When either field is set, onCreate
     * skips the ModuleName, ModuleCommand and ModuleUri extras.
     */
    var pendingNavigation: DriverInfo? = null
    val TAG: String = "BMActivity"

    /**
     * The patient-list fragment most recently opened. startPatientsFragment removes it before it
     * adds a new one.
     */
    var patientsFragment: DomainItemsFragment? = null

    /**
     * Each check time starts at -1, the value used here for "not recorded". resetSession writes -1
     * back to bedCheckTime.
     */
    init {
        val mPatientMatchState = PatientMatchState()
        mPatientMatchState.bedCheckTime = -1L
        mPatientMatchState.patientCheckTime = -1L
        mPatientMatchState.orderCheckTime = -1L
        this.session = mPatientMatchState
    }

    /**
     * Turns off the activity's own back handler for a single dispatch, so the press reaches the
     * next enabled callback or the default back behaviour instead of this handler. The handler is
     * then turned on again. If the disable step were dropped, the dispatch would go straight back
     * into backCallback.
     */
    fun backPressOnce() {
        backCallback.isEnabled = false
        onBackPressedDispatcher.onBackPressed()
        backCallback.isEnabled = true
    }

    /**
     * Main setup after binding. It syncs the anonymization and patient-format state, attaches the
     * BCMA module, rebuilds the bottom navigation, and then picks a first screen. The choice goes
     * in this order: patient from the intent, then existing visible fragments, then the command or
     * URI. Several checks call finish() for missing capabilities, a user whose start time is not
     * pending, the "-1" command, an unknown bed, or no "VIEW" permission.
     */
    override fun onServiceBound(event: ErrorInfo?) {
        super.onServiceBound(null)
        Logger2.verbose(TAG, String.format("onServiceBound: command=%s", this.command))
        onAnonymizeStatusChange(this.serviceHelper.service.isAnonymized())
        onPatientFormatChange()
        // The registry must hold a BMModule under "BCMA"; the cast throws for any other module
        // type.
        val module: ModuleBase = serviceHelper.service.moduleRegistry!!.getModule("BCMA") as ModuleBase
        this.bmModule = module as BMModule
        this.navigationBarConfig = module.loadNavigationConfiguration()
        // The previous controller's popup and menu are cleared first, so a rebind does not leave
        // the old menu on screen next to the new one.
        this.navBarHelper?.dismissPopupMenu()
        this.navBarHelper?.clearMenu()
        this.navBarHelper = BottomNavMenuController(
            this,
            2131297443,
            navView,
            serviceHelper,
            navigationBarConfig
        ).buildMenu()

        // When launched with a command, the bottom navigation is filtered by that value as a bed
        // filter.
        if (!command.isNullOrBlank()) {
            this.navBarHelper?.setBedFilter(command!!)
        }

        val bMModule = this.bmModule
        if (bMModule != null && !bMModule.hasCapabilities) {
            val string = getString(2131951718)
            ToastUtils.showToast(this, string + " " + getString(2131952360))

            finish()
        }
        Logger2.verbose(TAG, "onCheckIndications")
        // Every bind tells visible DomainFragments to reload their indications.
        for (fragment in fragments2) {
            if (fragment is DomainFragment && fragment.isVisible) {
                fragment.loadIndications()
            }
        }

        // Registers this activity with the module as its activity, callback host and domain info.
        // onPause later clears the activity reference.
        val localModule = this.bmModule
        if (localModule != null) {
            localModule.activity = this
            localModule.callbackHost = this
            localModule.domainInfo = this
        }

        val userModule = this.serviceHelper.userModule!!
        // If the user module's start time is not pending, the user bar is set, a toast is shown
        // and the activity closes. Nothing after this point runs.
        if (!userModule.isStartTimePending) {
            val string2 = getString(2131952665)
            this.barView.setUser(string2)
            ToastUtils.showToast(this, getString(2131952728))
            finish()
            return
        }

        val localModule2 = this.bmModule
        if (localModule2 != null) {
            localModule2.activity = this
            localModule2.callbackHost = this
            localModule2.domainInfo = this
        }

        // A patient id from the intent opens that patient's orders and ends the method. A blank
        // id, a null module or no matching patient only drops the data, and setup continues.
        val pendingIntent = this.pendingIntentData
        if (pendingIntent != null) {
            val patientId = pendingIntent.key
            if (patientId != null && patientId.length > 0) {
                val localModule3 = this.bmModule
                if (localModule3 != null) {
                    for (patient in localModule3.patients) {
                        if (patient.patientId == patientId) {
                            this.pendingIntentData = null
                            startDetailFragment(patient)
                            return
                        }
                    }
                }
            }
            this.pendingIntentData = null
        }

        // With no command and no URI, the loop opens a new patient list unless a visible fragment
        // is already an orders, patient-list, order-detail or base-order fragment. For example,
        // rebinding while OrdersFragment is visible leaves that screen in place.
        if (this.command.isNullOrEmpty() && moduleUri == null) {
            val iterator = this.fragments2.iterator()
            while (true) {
                if (!iterator.hasNext()) {
                    this.patientsFragment = startPatientsFragment()
                    break
                }
                val next = iterator.next() as Fragment
                if ((next is OrdersFragment && next.isVisible) || ((next is DomainItemsFragment && next.isVisible) || ((next is OrderDetailFragment && next.isVisible) || (next is BaseOrderFragment && next.isVisible)))) {
                    break
                }
            }
        }

        for (fragment in fragments2) {
            if (fragment is BaseBmFragment && fragment.isVisible) {
                fragment.refreshOrders2()
            }
        }

        // While disconnected, onDisconnected shows its message. While connected, views refresh
        // only if systemUnreliable is false.
        if (!this.serviceHelper.service.isConnected()) {
            onDisconnected(null)
        } else if (!this.systemUnreliable) {
            refreshViews()
        }

        // A command or URI is handled by one of three branches, and each branch clears the
        // command. "autocheck" picks a screen from the module's status counts, "-1" closes the
        // activity, and any other value is looked up as a bed name.
        if (!this.command.isNullOrEmpty() || moduleUri != null) {
            Logger2.verbose(TAG, String.format("onServiceBound: command=%s", command))
            if (this.command.equals("autocheck", ignoreCase = true)) {
                Logger2.verbose(
                    TAG,
                    String.format(
                        Locale.getDefault(),
                        "onServiceBound: autocheck, badge num: %d, total alarms: %d",
                        this.bmModule?.currentStatus,
                        this.bmModule?.pendingStatus
                    )
                )
                val localModule4 = this.bmModule
                if (localModule4 != null) {
                    localModule4.onReset()
                    // After onReset, a total of exactly one pending or error item opens the first
                    // patient that has completed or failed. For example, pending 1 and error 0
                    // opens that patient's orders, while 0 + 0 or 1 + 1 opens the patient list. If
                    // the total is 1 and no patient qualifies, no screen is opened.
                    if (localModule4.pendingStatus + localModule4.errorStatus == 1) {
                        val patients = this.bmModule?.patients
                        for (patient2 in patients!!) {
                            if (patient2.hasCompleted() || patient2.hasFailed()) {
                                startDetailFragment(patient2)
                                break
                            }
                        }
                    } else {
                        this.patientsFragment = startPatientsFragment()
                    }
                }
                this.command = ""
                return
            }

            if (this.command.equals("-1", ignoreCase = true)) {
                this.command = ""
                ToastUtils.showToast(this, getString(2131951849))

                finish()
                return
            }

            // The command is compared case-insensitively with each patient's bed name. The first
            // match sets bedCheckDone and stamps bedCheckTime with the current wall-clock
            // milliseconds.
            var runningPatient: TransferQueue? = null

            for (patient3 in bmModule!!.patients) {
                if (command.equals(patient3.item.bed.name, ignoreCase = true)) {
                    runningPatient = patient3
                    session.bedCheckDone = true
                    session.bedCheckTime = System.currentTimeMillis()
                    break
                }
            }

            // A matched bed opens its orders and clears both the command and the URI, so a later
            // rebind does not repeat the lookup.
            if (runningPatient != null) {
                startDetailFragment(runningPatient)
                command = ""
                moduleUri = null
                return
            }

            // With no matching bed, the log message names the URI if there is one and the command
            // otherwise. Either way the activity shows a toast and closes.
            val uri = this.moduleUri
            if (uri != null) {
                Logger2.warn(
                    TAG,
                    String.format("onServiceBound: WARN: bed not found! uri=%s", uri)
                )
            } else {
                Logger2.warn(
                    TAG, String.format(
                        "onServiceBound: WARN: bed not found! command=%s",
                        command
                    )
                )
            }
            this.command = ""
            ToastUtils.showToast(this, getString(2131951848))
            finish()
        }

        if (!hasPermission("VIEW")) {
            ToastUtils.showToast(this, getString(2131952728))

            finish()
        }
    }

    /**
     * Rebuilds the bottom navigation the same way onServiceBound does, without the screen
     * selection. It needs bmModule to be non-null.
     */
    override fun onReconnecting() {
        val localModule = this.bmModule
        this.navigationBarConfig = localModule!!.loadNavigationConfiguration()
        this.navBarHelper?.dismissPopupMenu()
        this.navBarHelper?.clearMenu()
        this.navBarHelper = BottomNavMenuController(
            this,
            2131297443,
            navView,
            serviceHelper,
            navigationBarConfig
        ).buildMenu()

        if (!command.isNullOrBlank()) {
            this.navBarHelper?.setBedFilter(command!!)
        }
    }

    /**
     * Returns false unless the service is bound, connected and has a logged-in user. If the
     * registry has no PermissionModule, it returns true. Otherwise it needs a bound module with a
     * non-null title and a non-null permission entry for that title and str; for example, a null
     * module or an entry missing for "VIEW" gives false.
     */
    fun hasPermission(str: String?): Boolean {
        val helper: ServiceBindingHelper = this.serviceHelper
        if (helper.serviceBound && helper.service.isConnected()) {
            val userModule: UserModule? = helper.userModule
            if (userModule != null && userModule.isLoggedIn()) {
                val permissionModule = this.serviceHelper.service.moduleRegistry!!.getPermissionModule() as? PermissionModule
                if (permissionModule != null) {
                    val localModule = this.bmModule ?: return false
                    val permission = localModule.title
                    if (permission == null || permissionModule.getModulePermission(permission, str) == null) {
                        return false
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Passes the status map to checkAllergies on each visible BaseBmFragment.
     */
    fun notifyOrdersStatusUpdate(map: HashMap<*, *>) {
        Logger2.warn(
            TAG,
            String.format("onPatientsOrdersStatusUpdate::")
        )
        for (fragment in fragments2) {
            if (fragment is BaseBmFragment && fragment.isVisible) {
                fragment.checkAllergies(map)
            }
        }
    }

    /**
     * Clears both check flags and the bed check time. patientCheckTime and orderCheckTime keep
     * their values.
     */
    fun resetSession() {
        session.bedCheckDone = false
        session.patientCheckDone = false
        session.bedCheckTime = -1L
    }

    /**
     * A null text returns silently and an empty text returns after a log warning. Otherwise it
     * shows a dialog that cannot be cancelled, is tied to this activity, and is stored in
     * activeDialog.
     */
    fun showAllergyDialog(str: String?) {
        if (str == null) {
            return
        }
        if (str.isEmpty()) {
            Logger2.warn(TAG, "showAllergyDialog: WARN: no valid text supplied")
            return
        }
        val allergyDialog = AllergyDialog(this)
        allergyDialog.setCancelable(false)
        allergyDialog.setOwnerActivity(this)
        allergyDialog.allergyText = str
        allergyDialog.info = AllergyDialogListener(this, 1)
        allergyDialog.setOnDismissListener(DismissListener(this, 2))
        allergyDialog.show()
        this.activeDialog = allergyDialog
    }

    /**
     * Shows a message made of two joined strings through connectionHelper, with a CallbackRouter
     * bound to this activity as the callback.
     */
    fun showConfirmDialog() {
        connectionHelper.showMessage(
            getString(2131951718) + " " + getString(2131952360),
            CallbackRouter(13, this)
        )
    }

    /**
     * Shows a ReasonFieldView dialog built from i, currentText and z. It passes callback to the
     * dialog and stores the dialog in activeDialog.
     */
    fun showTextInputDialog(i: Int, currentText: String, callback: ResultCallback?, z: Boolean) {
        val editText: ReasonFieldView = ReasonFieldView(this, i, currentText, z)
        editText.callback = callback
        editText.setOnDismissListener(DismissListener(this, 4))
        editText.show()
        this.activeDialog = editText
    }

    /**
     * Shows a PatientConfirmDialog for the patient. The caller's listener receives the result, and
     * the dialog is stored in activeDialog.
     */
    fun showPatientDialog(patient: TransferQueue, listener: app.cynelio.listeners.ResultCallback) {
        val allergyDialog = PatientConfirmDialog(this, patient)
        allergyDialog.listener = listener
        allergyDialog.setOnDismissListener(DismissListener(this, 0))
        allergyDialog.show()
        this.activeDialog = allergyDialog
    }

    /**
     * A witnessed order whose action mode is not CANCEL, STOP or MODIFY opens
     * OrderConfirmFragment, and only when bmModule is set. Every other case goes to
     * startActionFragment.
     */
    fun startActionFlow(patient: TransferQueue, order: Order, action: NoteCollection) {
        Logger2.verbose(TAG, String.format("startActionFlow: order=%s", order))
        if (order.witnessed) {
            when (action.mode) {
                ActionMode.CANCEL, ActionMode.STOP, ActionMode.MODIFY -> startActionFragment(
                    patient,
                    order,
                    action
                )
                else -> {
                    Logger2.verbose(TAG, "startWitnessedAdministrationFragment")
                    if (this.bmModule != null) {
                        syncDrawerToggle()
                        val fragmentManager = this.supportFragmentManager
                        val confirmFragment = OrderConfirmFragment()
                        confirmFragment.domainItem = patient
                        confirmFragment.order = order
                        confirmFragment.confirmation = action
                        // commit() throws IllegalStateException once the activity state has been
                        // saved. The catch builds the same transaction again, commits it with
                        // commitAllowingStateLoss and logs a warning. The fragment methods below
                        // use the same pattern.
                        try {
                            fragmentManager.beginTransaction().replace(
                                2131296418, confirmFragment, "BMWitnessedAdminFragment"
                            ).addToBackStack(null).commit()
                        } catch (unused: IllegalStateException) {
                            fragmentManager.beginTransaction().replace(
                                2131296418, confirmFragment, "BMWitnessedAdminFragment"
                            ).addToBackStack(null).commitAllowingStateLoss()
                            Logger2.warn(
                                TAG,
                                "startWitnessedAdministrationFragment: WARN: fragment witness: state loss!"
                            )
                        }
                    }
                }
            }
            return
        }
        startActionFragment(patient, order, action)
    }

    /**
     * Returns the OrderDetailFragment it places in the container, or null when no module is bound.
     */
    fun startActionFragment(
        patient: TransferQueue,
        order: Order,
        action: NoteCollection
    ): OrderDetailFragment? {
        Logger2.verbose(
            this.TAG,
            String.format(
                "startActionFragment: patient=%s, order=%s, action=%s",
                patient,
                order,
                action
            )
        )
        if (this.bmModule == null) {
            return null
        }
        syncDrawerToggle()
        // If the order's patientId is empty or "0", it is replaced with the patient's id, so the
        // detail screen always has a patient id to work with.
        if (order.patientId.length == 0 || "0" == order.patientId) {
            order.patientId = patient.patientId
        }
        val supportFragmentManager = this.supportFragmentManager
        val orderDetailFragment = OrderDetailFragment()
        orderDetailFragment.domainItem = patient
        orderDetailFragment.order = order
        orderDetailFragment.action = action
        orderDetailFragment.bmSession = this.session
        try {
            // If the first fragment the manager lists is a search or confirm fragment,
            // popBackStack is queued before the replace commit. The detail screen then takes that
            // entry's place instead of stacking on top of it.
            val fragments: List<Fragment> = supportFragmentManager.fragments
            val topFragment = fragments.firstOrNull()
            val beginTransaction: FragmentTransaction = supportFragmentManager.beginTransaction().replace(
                2131296418, orderDetailFragment, "BMActionFragment"
            )
            beginTransaction.addToBackStack(null)
            if (topFragment is OrderSearchFragment || topFragment is OrderConfirmFragment) {
                supportFragmentManager.popBackStack()
            }
            beginTransaction.commit()
        } catch (e1: IllegalStateException) {
            val children: List<Fragment> = supportFragmentManager.fragments
            val topFragment = children.firstOrNull()
            val beginTransaction: FragmentTransaction = supportFragmentManager.beginTransaction().replace(
                2131296418, orderDetailFragment, "BMActionFragment"
            )
            beginTransaction.addToBackStack(null)
            if (topFragment is OrderSearchFragment || topFragment is OrderConfirmFragment) {
                supportFragmentManager.popBackStack()
            }
            beginTransaction.commitAllowingStateLoss()
            Logger2.warn(
                this.TAG,
                "startActionFragment: WARN: fragment Prescriptions: state loss!"
            )
        }
        return orderDetailFragment
    }

    /**
     * Opens OrdersFragment for the patient. When a navigation controller exists, it sets the bed
     * filter (only if the patient has a bed) and the patient filter before the fragment commit.
     */
    fun startDetailFragment(patient: TransferQueue) {
        if (this.bmModule != null) {
            syncDrawerToggle()
            val supportFragmentManager = this.supportFragmentManager
            val ordersFragment = OrdersFragment()
            ordersFragment.domainItem = patient
            Logger2.verbose(
                ordersFragment.logTag2,
                String.format("setBMSession: session=%s", this.session)
            )
            val bottomNavMenuController = this.navBarHelper
            if (bottomNavMenuController != null) {
                if (patient.hasBed()) {
                    bottomNavMenuController.setBedFilter(patient.bedId)
                }
                bottomNavMenuController.setPatientFilter(patient.patientId)
            }

            try {
                supportFragmentManager.beginTransaction().replace(
                    2131296418, ordersFragment, "BMOrdersFragment"
                ).addToBackStack(null).commit()
            } catch (unused: IllegalStateException) {
                supportFragmentManager.beginTransaction().replace(
                    2131296418, ordersFragment, "BMOrdersFragment"
                ).addToBackStack(null).commitAllowingStateLoss()
                Logger2.warn(
                    this.TAG,
                    "startDetailFragment: WARN: fragment Prescriptions: state loss!"
                )
            }
        }
    }

    /**
     * Runs the base handling, then passes the flag on to each visible BaseBmFragment.
     */
    override fun onAnonymizeStatusChange(z: Boolean) {
        super.onAnonymizeStatusChange(z)
        for (fragment in fragments2) {
            if (fragment is BaseBmFragment && fragment.isVisible) {
                fragment.onAnonymizeStatusChange(z)
            }
        }
    }

    /**
     * If a patient list was already opened, it is removed first. The back stack is then popped
     * down to and including its first entry, so any number of stacked screens, for example three,
     * are all removed. The new list is then added as the only back-stack entry and returned.
     */
    fun startPatientsFragment(): DomainItemsFragment {
        val str: String = this.TAG
        Logger2.warn(str, "startPatientsFragment")
        val currentFragment: DomainItemsFragment? = this.patientsFragment
        if (currentFragment != null) {
            try {
                supportFragmentManager.beginTransaction().remove(currentFragment).commit()
            } catch (e: IllegalStateException) {
                supportFragmentManager.beginTransaction().remove(currentFragment).commitAllowingStateLoss()
                Logger2.info(str, "State loss removing my patients fragment!")
            }
            val fragmentManager: FragmentManager = supportFragmentManager
            if (fragmentManager.backStackEntryCount > 0) {
                val backStackEntryAt: FragmentManager.BackStackEntry = fragmentManager.getBackStackEntryAt(0)
                // 1 pops the entry itself as well (inclusive)
                fragmentManager.popBackStack(backStackEntryAt.id, 1)
            }
            this.patientsFragment = null
        }
        val supportFragmentManager: FragmentManager = supportFragmentManager
        val newFragment = DomainItemsFragment()
        try {
            supportFragmentManager.beginTransaction()
                .replace(2131296418, newFragment, "BMPatients")
                .addToBackStack(null)
                .commit()
        } catch (unused: IllegalStateException) {
            supportFragmentManager.beginTransaction()
                .replace(2131296418, newFragment, "BMPatients")
                .addToBackStack(null)
                .commitAllowingStateLoss()
            Logger2.warn(
                str,
                "startPatientsFragment: WARN: Main fragment my patients: state loss!"
            )
        }
        return newFragment
    }

    /**
     * When the module is enabled, logout shows a message and returns. It needs a bound module
     * because of the !!.
     */
    override fun onLogout(event: ErrorInfo?) {
        super.onLogout(event)
        Logger2.verbose(this.TAG, "onLogout")
        if (this.bmModule!!.isEnabled) {
            connectionHelper.showMessage(
                getString(2131951906),
                UiCallback(17, this)
            )
            return
        }
        for (fragment in fragments2) {
            if (fragment is PatientEventListener && fragment.isVisible) {
                val listener = fragment as PatientEventListener
            }
        }
    }

    /**
     * Visible BaseBmFragments reload their orders only while data is not anonymized.
     */
    override fun onPatientFormatChange() {
        super.onPatientFormatChange()
        for (fragment in fragments2) {
            if (fragment is BaseBmFragment && fragment.isVisible &&
                !this.anonymized) {
                fragment.refreshOrders()
            }
        }
    }

    /**
     * Passes the refresh on to each visible fragment that implements PatientEventListener.
     */
    override fun refresh() {
        Logger2.verbose(this.TAG, "onMyPatientModeChange")
        for (fragment in fragments2) {
            if (fragment is PatientEventListener && fragment.isVisible) {
                (fragment as PatientEventListener).refresh()
            }
        }
    }

    /**
     * Passes the domain refresh on to each visible PatientEventListener fragment.
     */
    override fun onDomainRefresh() {
        Logger2.verbose(this.TAG, "onDomainRefresh")
        for (fragment in fragments2) {
            if (fragment is PatientEventListener && fragment.isVisible) {
                (fragment as PatientEventListener).onDomainRefresh()
            }
        }
    }

    /**
     * One specific navigation item closes the activity. Every selection returns true, so it counts
     * as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        super.onNavigationItemSelected(item)
        if (item.itemId == 2131297417) {
            finish()
        }
        return true
    }

    /**
     * Passes the edited patient id on to each visible PatientEventListener fragment.
     */
    override fun onPatientEdited(strPatientID: String) {
        Logger2.verbose(
            this.TAG,
            String.format("onPatientEdited: patientID=%s", strPatientID)
        )
        for (fragment in fragments2) {
            if (fragment is PatientEventListener && fragment.isVisible) {
                (fragment as PatientEventListener).onPatientEdited(strPatientID)
            }
        }
    }

    /**
     * Passes the bed update, which may be null, on to each visible PatientEventListener fragment.
     */
    override fun onBedInfoUpdate(bedInfo: BedInfo?) {
        Logger2.verbose(
            this.TAG, String.format(
                "onBedInfoUpdate: bed=%s",
                bedInfo
            )
        )
        for (fragment in fragments2) {
            if (fragment is PatientEventListener && fragment.isVisible) {
                (fragment as PatientEventListener).onBedInfoUpdate(bedInfo)
            }
        }
    }

    /**
     * Dismisses any open navigation popup and shows the connection message through
     * connectionHelper.
     */
    override fun onDisconnected(event: ErrorInfo?) {
        super.onDisconnected(event)
        this.navBarHelper?.dismissPopupMenu()
        connectionHelper.showMessage(
            getString(2131952360),
            UiCallback(17, this)
        )
    }

    /**
     * The lifecycle entry is recorded before super.onCreate. The content view must be set before
     * the drawer, action bar and findViewById calls that depend on it. The back callback is
     * registered with this activity as its lifecycle owner.
     */
    override fun onCreate(bundle: Bundle?) {
        EventRecorder.trackEntry(ActivityLifecycleTracker(this, 7))
        super.onCreate(bundle)
        setContentView(2131492895)
        setupNavigationDrawer()
        setupModuleActionBar()
        setupDrawerToggle()
        this.backCallback = ActivityBackHandler(
            this,
            17
        )
        onBackPressedDispatcher.addCallback(this, this.backCallback)
        this.navView = findViewById<View>(2131297433) as DGMBottomNavBar
        val localIntent = intent
        // Intent precedence: a patient/bed bundle comes first, then a module action bundle. Only
        // when neither is found are ModuleName, ModuleCommand and, if the command is null,
        // ModuleUri read. That last step needs non-null extras.
        if (localIntent != null) {
            this.pendingIntentData = DGMBaseModuleActivity.parsePatientBedBundle(localIntent)
            if (this.pendingIntentData == null) {
                this.pendingNavigation = DGMBaseModuleActivity.parseModuleActionBundle(localIntent)
            }
            if (this.pendingNavigation == null && this.pendingIntentData == null) {
                val bundle: Bundle = intent.extras!!
                setModuleActivityName(bundle.getString("ModuleName"))
                val bundle2: Bundle = intent.extras!!
                this.command = bundle2.getString("ModuleCommand")
                if (this.command == null) {
                    val bundle3: Bundle = intent.extras!!
                    this.moduleUri = bundle3.getParcelable<Uri>("ModuleUri")
                }
            }
        }
        // The user bar is adapted to the display cutout only when the notch helper reports an
        // available configuration.
        this.barView = UMSBarView(ToastUtils.toastUIContext(this), 0, FileTypeResolver(17))
        this.barView.applyMargin(ScreenUtils.isWideScreen(this))
        val notchHelper = this.deviceNotchHelper
        if (notchHelper != null && notchHelper.isConfigurationAvailable()) {
            val barView: UMSBarView = this.barView
            val notchConfiguration = this.deviceNotchHelper!!.holder as EvveTia
            barView.adaptToNotch(
                notchConfiguration.cutOutRect as Rect,
                notchConfiguration.delegate as ArrayList<dalrenex.BoundingRect>
            )
        }
        // The theme setting decides whether the bar's container is hidden or shown. The bar then
        // starts with its alarms cleared and mode 1.
        if (QuareriaSettings.getInstance(applicationContext).duhTheme) {
            this.barView.hideContainerView()
        } else {
            this.barView.showContainerView()
        }
        this.barView.resetAlarms()
        this.barView.setMode(1)
        this.barView.setAlarmImageViewListener(AllergyDialogListener(this, 0))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_module, menu)
        tintMenuIcons(menu)
        return true
    }

    /**
     * Dismisses the navigation popup before the base teardown.
     */
    override fun onDestroy() {
        this.navBarHelper?.dismissPopupMenu()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Logger2.verbose(
            this.TAG,
            String.format("onOptionsItemSelected: item=%s", item)
        )
        // This item opens the patient setup screen, and the item is still passed to the base
        // handler.
        if (item.itemId == 2131296343) {
            MyPatientsActivity.openSetupScreen(this)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Detaches from the module and drops the reference. Until onServiceBound assigns it again,
     * methods that check bmModule return early.
     */
    override fun onPause() {
        val localModule = this.bmModule
        if (localModule != null) {
            localModule.activity = null
            this.bmModule = null
        }
        super.onPause()
    }

    /**
     * A server error is logged and shown as a toast. The same user, map and error are then passed
     * to every visible BaseBmFragment, even when the error is non-null.
     */
    override fun onUserVerified(
        userInfo: UserInfo?,
        map: HashMap<*, *>?,
        serverError: ServerError?
    ) {
        if (serverError != null) {
            Logger2.warn(
                this.TAG,
                String.format("onPerformAction:: %s", serverError.formatMessage())
            )
            ToastUtils.showToast(this, serverError.formatMessage())
        }
        for (fragment in fragments2) {
            if (fragment is BaseBmFragment && fragment.isVisible) {
                fragment.onCollected(userInfo, map, serverError)
            }
        }
    }

    /**
     * Builds warning notes for an action. A missing bed check adds code 2, and a missing patient
     * check on an order with detail entries adds code 3. The action mode's ordinal then adds
     * timing notes; startTime and readyTime are compared as epoch seconds, and values of 0 or less
     * are ignored. For example, with the bed check missing, ordinal 5 and a flagged order, the
     * result is codes 2 and 6.
     */
    fun buildActionItems(order: Order, orderStatus: NoteCollection): ArrayList<Note> {
        val notes: ArrayList<Note> = ArrayList()
        if (!this.session.bedCheckDone) {
            notes.add(Note(2, getString(2131951715)))
        }
        if (!order.details.entries.isEmpty() && !this.session.patientCheckDone) {
            notes.add(Note(3, getString(2131951714)))
        }
        // Branches on the position of the action mode within ActionMode
        when (orderStatus.mode.ordinal) {
            // For a non-conditional, unflagged order, a start time in the future adds code 11.
            // Otherwise, a ready time in the past adds code 12. At most one of the two is added.
            1, 2, 3 -> {
                if (order.status != OrderStatus.CONDITIONAL && !order.flagged) {
                    if (order.startTime > 0L && order.startTime > DateUtils2.nowEpochSeconds()) {
                        notes.add(Note(11, getString(2131951747)))
                    } else if (order.readyTime > 0L && order.readyTime < DateUtils2.nowEpochSeconds()) {
                        notes.add(Note(12, getString(2131951746)))
                    }
                }
            }
            // If the details' action type is anything other than STOP, code 22 is added. For STOP
            // on an unflagged order, a future start time adds code 11 and returns at once, so code
            // 12 is added only when the start time has not been reached.
            4 -> {
                if (order.details.actionType !== ActionType.STOP) {
                    notes.add(Note(22, getString(2131951754)))
                } else {
                    if (!order.flagged && order.startTime > 0L && order.startTime > DateUtils2.nowEpochSeconds()) {
                        notes.add(Note(11, getString(2131951747)))
                        return notes
                    }
                    if (!order.flagged && order.readyTime > 0L &&
                        order.readyTime < DateUtils2.nowEpochSeconds()
                    ) {
                        notes.add(Note(12, getString(2131951746)))
                    }
                }
            }
            // Code 6 is always added first, followed by the same timing rule as ordinals 1 to 3.
            // Ordinal 0 and ordinals above 5 add no timing notes.
            5 -> {
                notes.add(Note(6, getString(2131951745)))
                if (order.status != OrderStatus.CONDITIONAL && !order.flagged) {
                    if (order.startTime > 0L && order.startTime > DateUtils2.nowEpochSeconds()) {
                        notes.add(Note(11, getString(2131951747)))
                    } else if (order.readyTime > 0L && order.readyTime < DateUtils2.nowEpochSeconds()) {
                        notes.add(Note(12, getString(2131951746)))
                    }
                }
            }
        }
        return notes
    }
}
