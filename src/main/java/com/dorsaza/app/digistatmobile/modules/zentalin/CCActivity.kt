/*
 * Hosts the rule screens for the module registered as "ZENTALIN": a patients list
 * (DomainItemsFragment) and a per-patient rules screen (PatientRulesFragment) swapped in one
 * content container. onCreate reads the launch intent into pendingSelection or command, and
 * onServiceBound consumes them once the service is bound. onServiceBound also fetches the module,
 * rebuilds the bottom menu, checks the login and picks the screen to open. The module is attached
 * to this activity in onServiceBound and detached in onPause, so methods that use ccModule with !!
 * expect to run between those two calls. Service events reaching this activity are passed on only
 * to the fragments that are visible at that moment.
 */
package com.dorsaza.app.digistatmobile.modules.zentalin

import app.analytics.recorder.EventRecorder
import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Build
import app.cdss.driver.DeviceInfo
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowInsets
import androidx.savedstate.SavedStateHelpers
import app.backpress.ActivityBackHandler
import app.backpress.BottomNavMenuController
import app.cdss.ActionCallback
import app.cdss.CcDismissListener
import app.clicks.MultiTypeHandler
import com.ralvenex.myco.ptt.FormatHelper
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.module.DGMBaseModuleActivity
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule
import com.dorsaza.app.digistatmobile.modules.fennelia.fragment.DGMBottomNavBar
import com.dorsaza.commonlib.ui.UMSBarView
import app.error.ErrorInfo
import app.error.ServerError
import core.BedInfo
import core.DomainItem
import app.cdss.model.DataSection
import app.cdss.model.RuleConfig2
import androidx.fragment.app.Fragment
import app.device.DeviceUtils
import app.zentalin.ui.DeviceMonitorDialog
import app.zentalin.ui.PatientSelectDialog
import app.dispatch.CommandDispatcher
import app.cynelio.domain.EventDispatcher
import app.lifecycle.ActivityLifecycleTracker
import app.archive.Logger2
import app.model3.EntryWrapper
import app.modules2.KeyValuePair
import app.motion.MotionUtils
import app.common.CallbackHandler
import evvetia.EvveTia
import app.dialog.ResultCallback
import settings.QuareriaSettings
import app.cdss.ui.DomainItemsFragment
import app.cdss.ui.DomainPatientFragment
import app.cdss.ui.PatientRulesFragment
import app.cdss.ui.RuleConfigurationsFragment
import app.cdss.ui.RuleConfigurationsFragment2
import app.cdss.ui.RuleFragment
import utils.FileTypeResolver
import utils.ToastUtils
import app.vitals.row.CallbackDispatcher as RowCallbackHandler
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.Locale

/**
 * Implements ActionCallback and registers itself as the module's domainInfo, so module events
 * arrive in the overrides below and are fanned out to fragments.
 */
class CCActivity : DGMBaseModuleActivity(), ActionCallback {
    val logTag: String = "CCActivity"
    /**
     * The patients list added last by startPatientsFragment; the next call removes it before
     * adding a fresh one.
     */
    var patientsFragment: DomainItemsFragment? = null
    var configurationsFragment: RuleConfigurationsFragment? = null
    /**
     * The dialog shown last by showSelectDeviceParametersDialog or showPatientSelectDialog;
     * onDialogClosed clears it.
     */
    var dialog: Dialog? = null
    /**
     * Assigned in onCreate; onServiceBound and onReconnecting pass it to the menu controller, so
     * they must run after onCreate.
     */
    lateinit var navView: DGMBottomNavBar
    var bottomMenuController: BottomNavMenuController? = null
    /**
     * Loaded from the module on every bind and reconnect; each new BottomNavMenuController is
     * built from it.
     */
    lateinit var navigationBarConfig: CallbackHandler
    lateinit var vitalsRowHandler: RowCallbackHandler

    /** Told of each device that the open monitor dialog acquires. */
    var callbackHandler: app.vitals.row.CallbackHandler? = null
    /**
     * The three permission names below are the operations passed to isCCOperationAllowed.
     */
    val ruleEditPermission: String = "CDSS_RULE_EDIT"
    val ruleSettingsEditPermission: String = "CDSS_RULE_SETTINGS_EDIT"
    val ruleSettingsEditAdvancedPermission: String = "CDSS_RULE_SETTINGS_EDIT_ADVANCED"
    /**
     * Set in onServiceBound and set to null in onPause.
     */
    var ccModule: CCModule? = null

    @JvmField
    var pendingSelection: KeyValuePair? = null
    /**
     * Launch command from the "ModuleCommand" extra, read only when the intent carries no
     * patient/bed selection. onServiceBound treats "autocheck" and "-1" specially and otherwise
     * takes it as a patient's full name; each branch resets it to "" so a later bind does not
     * repeat it.
     */
    var command: String? = ""
    /**
     * Starts from the default locale and is recomputed from the application configuration on each
     * bind.
     */
    var decimalSeparator: Char = DecimalFormatSymbols.getInstance(Locale.getDefault()).decimalSeparator
    lateinit var backCallback: ActivityBackHandler
    val pendingItems: ArrayList<Any> = ArrayList()
    val driverConfigurations: ArrayList<DeviceInfo> = ArrayList()
    /** Colour rules of the CC configuration, each edited in a ConfigurationItemFragment. */
    val rules: ArrayList<RuleConfig2> = ArrayList()
    var currentFragment: Fragment? = null

    /** True when every given colour rule names its colour. */
    fun checkRules(rules: List<RuleConfig2>): Boolean = rules.all { it.color.isNotEmpty() }

    fun hasRules(): Boolean = rules.isNotEmpty()

    /**
     * Disabling the activity's own callback makes the dispatcher skip it and run the next enabled
     * callback or the default back action; without this the call would land in backCallback again.
     * Re-enabling keeps later presses going through it.
     */
    fun dispatchBackPress() {
        backCallback.isEnabled = false
        onBackPressedDispatcher.onBackPressed()
        backCallback.isEnabled = true
    }

    override fun onServiceBound(holder: ErrorInfo?) {
        // The holder is not passed on: super always receives null.
        super.onServiceBound(null)
        val message = String.format(
            "onServiceBound: command=%s, intentUri=%s",
            command,
            null
        )
        Logger2.verbose(logTag, message)
        onAnonymizeStatusChange(serviceHelper.service.isAnonymized())
        onPatientFormatChange()
        // The registry entry is cast to CCModule, so a module of any other type under that name
        // throws ClassCastException here.
        val module = serviceHelper.service.moduleRegistry!!.getModule("ZENTALIN") as CCModule
        ccModule = module
        navigationBarConfig = module.loadNavigationConfiguration()

        // The old menu's popup is closed and its items cleared before a new controller replaces
        // it, so no stale popup stays on screen.
        if (bottomMenuController != null) {
            bottomMenuController!!.dismissPopupMenu()
            bottomMenuController!!.clearMenu()
        }
        bottomMenuController =
            BottomNavMenuController(this, 2131297444, navView, serviceHelper, navigationBarConfig)
                .buildMenu()
        // A non-blank command doubles as the menu's bed filter.
        if (command != null && !command!!.isBlank()) {
            if (bottomMenuController != null) {
                bottomMenuController!!.bedFilter = command!!
            }
        }

        val currentModule = ccModule
        // From here on the module reports to this activity; onPause undoes both assignments.
        if (currentModule != null) {
            currentModule.activity = this
            currentModule.domainInfo = this
        }

        for (fragment in fragments2) {
            if (fragment is DomainPatientFragment && fragment.isVisible) {
                (fragment as DomainPatientFragment).onDataRefresh()
            }
        }

        val userModule = serviceHelper.getUserModule()
        // When the user module's isStartTimePending is false, the user is shown as anonymous, a
        // login toast appears and the activity finishes before any screen is chosen. A null user
        // module throws here.
        if (!userModule!!.isStartTimePending) {
            barView.setUser(this.getString(R.string.lbl_anonymous))
            ToastUtils.showToast(this, this.getString(R.string.lbl_log_in_required))
            this.finish()
            return
        }
        // From API 24 the first locale of the configuration's list is used; older versions read
        // its single locale. For example a German first locale yields ',' while English yields
        // '.'.
        decimalSeparator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DecimalFormatSymbols.getInstance(FormatHelper.getFirstLocale(applicationContext.resources.configuration.locales)).decimalSeparator
        } else {
            DecimalFormatSymbols.getInstance(applicationContext.resources.configuration.locale).decimalSeparator
        }

        for (element in fragments2) {
            if (element is RuleFragment) {
                if (element.isVisible) {
                    Logger2.verbose(
                        logTag,
                        String.format("onServiceBound: fragment=%s", element.javaClass.simpleName)
                    )
                    (element as RuleFragment).onDataRefresh()
                }
            }
        }
        // When disconnected, onDisconnected shows the alert; otherwise views are refreshed only
        // while systemUnreliable is false.
        if (!serviceHelper.service.isConnected()) {
            onDisconnected(null)
        } else if (!systemUnreliable) {
            refreshViews()
        }
        // A matching patient id opens its rules screen and returns at once, so the command
        // handling below is skipped. A null or empty key, a missing module or no match falls
        // through with the selection cleared.
        if (pendingSelection != null) {
            val patientId: String? = pendingSelection!!.key
            if (patientId != null && patientId.isNotEmpty() && ccModule != null) {
                for (wrapper in ccModule!!.patients) {
                    if (wrapper.patientId == patientId) {
                        pendingSelection = null
                        startRulesFragment(wrapper)
                        return
                    }
                }
            }
            pendingSelection = null
        }

        // With no command, a rebind keeps whichever rules screen is visible and opens the patients
        // list only when none of the three rule fragment types is showing.
        if (command == null || command!!.isEmpty()) {
            // Open the patients list unless a rules screen is already visible
            var flag = false
            for (element in fragments2) {
                if ((element is PatientRulesFragment || element is RuleConfigurationsFragment2 || element is RuleConfigurationsFragment)
                    && (element as DomainPatientFragment).isVisible
                ) {
                    flag = true
                    break
                }
            }
            if (!flag) {
                startMainFragment()
            }
        }
        // Command matching ignores case, so "AUTOCHECK" also opens the patients list. Any other
        // value is compared to each patient's full name; the first match wins, and no match shows
        // a toast and finishes the activity.
        if (command != null && command!!.isNotEmpty()) {
            SavedStateHelpers.logDebug("onServiceBound: command=%s", 1, logTag, arrayOf<Any?>(command))
            if (command.equals("autocheck", ignoreCase = true)) {
                val locale = Locale.getDefault()
                SavedStateHelpers.logInfoLocalized(arrayOf<Any?>(), 0, locale, "onServiceBound: autocheck", logTag)
                if (ccModule != null) {
                    patientsFragment = startPatientsFragment()
                }
                command = ""
                return
            }
            if (command.equals("-1", ignoreCase = true)) {
                command = ""
                ToastUtils.showToast(this, this.getString(R.string.lbl_feature_not_available))
                finish()
                return
            }
            var item: EntryWrapper? = null
            // Duplicate full names resolve to the first patient in the module's list.
            for (wrapper in ccModule!!.patients) {
                val wrapper2 = wrapper
                if (command.equals(wrapper2.item.patient.fullName, ignoreCase = true)) {
                    item = wrapper
                    break
                }
            }
            if (item != null) {
                startRulesFragment(item)
                command = ""
            } else {
                SavedStateHelpers.logWarn("onServiceBound: WARN: bed not found! command=%s", 1, logTag, arrayOf<Any?>(command))
                command = ""
                ToastUtils.showToast(this, this.getString(2131951848))
                finish()
            }
        }
    }

    /**
     * Returns false while the service is unbound or bootstrapping, or when no user is logged in.
     * With a PermissionModule present, the answer is whether it returns a non-null permission for
     * "DIGISTATMOBILE" and the operation. Without one, every operation is allowed.
     */
    fun isCCOperationAllowed(operation: String?): Boolean {
        if (!serviceHelper.serviceBound || !serviceHelper.service.isBootstrapCompleted()) {
            return false
        }
        val userModule = serviceHelper.getUserModule()
        if (userModule == null || !userModule.isLoggedIn()) {
            return false
        }
        val permissionModule = serviceHelper.service.moduleRegistry!!.getPermissionModule()
        if (permissionModule != null && permissionModule is PermissionModule) {
            return permissionModule.getModulePermission("DIGISTATMOBILE", operation) != null
        }
        Logger2.verbose(logTag, "isCCOperationAllowed: Permission module doesn't exist")
        return true
    }

    /**
     * While the module is enabled, a logout only shows the desktop-logout alert and stops there.
     */
    override fun onLogout(holder: ErrorInfo?) {
        super.onLogout(holder)
        Logger2.verbose(logTag, "onLogout")
        if (ccModule!!.enabled) {
            connectionHelper.showAlert(getString(R.string.msg_desktop_logout), CommandDispatcher(13, this))
            return
        }
        for (fragment in fragments2) {
            if (fragment is RuleFragment) {
                fragment.isVisible
            }
        }
    }

    /**
     * Repeats the menu rebuild of onServiceBound with a freshly loaded configuration; needs
     * ccModule to be set.
     */
    override fun onReconnecting() {
        navigationBarConfig = ccModule!!.loadNavigationConfiguration()
        if (bottomMenuController != null) {
            bottomMenuController!!.dismissPopupMenu()
            bottomMenuController!!.clearMenu()
        }
        bottomMenuController =
            BottomNavMenuController(this, 2131297444, navView, serviceHelper, navigationBarConfig)
                .buildMenu()
        if (command != null && !command!!.isBlank()) {
            if (bottomMenuController != null) {
                bottomMenuController!!.bedFilter = command!!
            }
        }
    }

    /**
     * Visible rule fragments have their selection cleared only while the display is not
     * anonymized.
     */
    override fun onPatientFormatChange() {
        super.onPatientFormatChange()
        for (element in fragments2) {
            if (element is RuleFragment && element.isVisible && !anonymized) {
                (element as RuleFragment).onSelectionCleared()
            }
        }
    }

    /**
     * Only visible fragments that implement ActionCallback are told; hidden ones miss the refresh.
     * onPatientEdited, onBedInfoUpdate and refresh below fan out the same way.
     */
    override fun onDomainRefresh() {
        Logger2.verbose(logTag, "onDomainRefresh")
        for (fragment in fragments2) {
            if (fragment is ActionCallback && fragment.isVisible) {
                (fragment as ActionCallback).onDomainRefresh()
            }
        }
    }

    /** The permission that editing a rule's settings needs. */
    val editMode: String
        get() = ruleSettingsEditPermission

    /**
     * With no argument this checks the rule-settings edit permission returned by editMode.
     */
    fun canEdit(permission: String = editMode): Boolean = isCCOperationAllowed(permission)

    /** Device parameters are read over Bluetooth, which needs BLUETOOTH_CONNECT from Android 12. */
    fun isBluetoothPermissionGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /** Forgets the dialog that has just closed. */
    fun onDialogClosed() {
        dialog = null
    }

    /**
     * Both the advanced and the basic settings permission are required; lacking either returns
     * false.
     */
    fun canEditRuleSettings(): Boolean {
        return isCCOperationAllowed(ruleSettingsEditAdvancedPermission) && isCCOperationAllowed(
            ruleSettingsEditPermission
        )
    }

    /**
     * A non-null error is logged, but visible rule fragments get onRequestFailed even when the
     * error is null.
     */
    fun onSetPatientRuleOptionToDefault(error: ServerError?) {
        if (error != null) {
            Logger2.warn(
                logTag,
                String.format("onSetPatientRuleOptionToDefault: error=%s", error.formatMessage())
            )
        }
        for (fragment in fragments2) {
            if (fragment is RuleFragment && fragment.isVisible) {
                (fragment as RuleFragment).onRequestFailed(error)
            }
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so it closes only through its
     * own actions. It is stored in dialog until onDialogClosed clears it.
     */
    fun showSelectDeviceParametersDialog(
        domainItem: DomainItem,
        dataSection: DataSection?,
        listener: ResultCallback
    ) {
        Logger2.verbose(
            logTag,
            "showSelectDeviceParametersDialog: WARN: Main fragment my patients: state loss!"
        )
        val dialog = DeviceMonitorDialog(this)
        dialog.domainItem = domainItem
        dialog.setCancelable(false)
        dialog.setOwnerActivity(this)
        dialog.inputMode = dataSection
        dialog.listener = listener
        dialog.setOnDismissListener(CcDismissListener(this, 0))
        dialog.show()
        this.dialog = dialog
    }

    /**
     * list must not be null; its ids are added to the dialog's filteredOutIds, and i goes straight
     * to the dialog's constructor.
     */
    fun showPatientSelectDialog(patient: EntryWrapper, list: ArrayList<String?>?, i: Int, listener: ResultCallback) {
        val dialog = PatientSelectDialog(this, patient, i)
        dialog.filteredOutIds.addAll(list!!)
        dialog.listener = listener
        dialog.setOnDismissListener(CcDismissListener(this, 3))
        dialog.show()
        this.dialog = dialog
    }

    fun startMainFragment() {
        Logger2.verbose(logTag, "startMainFragment")
        patientsFragment = startPatientsFragment()
    }

    /**
     * Any earlier list is removed, falling back to commitAllowingStateLoss when commit throws
     * because the state has already been saved. The back stack is then popped up to and including
     * its first entry (flag 1 is POP_BACK_STACK_INCLUSIVE), which leaves it empty. The new list
     * goes on the back stack under the tag "CCPatients", and the caller stores the returned
     * fragment.
     */
    fun startPatientsFragment(): DomainItemsFragment {
        if (patientsFragment != null) {
            try {
                supportFragmentManager.beginTransaction().remove(patientsFragment as DomainItemsFragment).commit()
            } catch (e: IllegalStateException) {
                supportFragmentManager.beginTransaction().remove(patientsFragment as DomainItemsFragment)
                    .commitAllowingStateLoss()
                Logger2.info(logTag, "State loss removing my patients fragment!")
            }
            val fragmentManager = supportFragmentManager
            if (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).id, 1)
            }
            patientsFragment = null
        }
        val fragmentManager = supportFragmentManager
        val patientsFragment = DomainItemsFragment()
        try {
            fragmentManager.beginTransaction()
                .replace(R.id.content_fragment, patientsFragment, "CCPatients")
                .addToBackStack(null).commit()
        } catch (e: IllegalStateException) {
            fragmentManager.beginTransaction()
                .replace(R.id.content_fragment, patientsFragment, "CCPatients").addToBackStack(null)
                .commitAllowingStateLoss()
            Logger2.warn(logTag, "startPatientsFragment: WARN: Main fragment my patients: state loss!")
        }
        return patientsFragment
    }

    /**
     * When a menu exists, its patient filter is always set but its bed filter only when the
     * patient has a bed; wrapper must then be non-null. The rules screen replaces the content on
     * the back stack, so back returns to the previous screen.
     */
    fun startRulesFragment(wrapper: EntryWrapper?) {
        val fragmentManager = supportFragmentManager
        val patientRulesFragment: DomainPatientFragment = PatientRulesFragment()
        patientRulesFragment.setDomainItem(wrapper)
        if (bottomMenuController != null) {
            if (wrapper!!.hasBed()) {
                bottomMenuController!!.bedFilter = wrapper.bedId
            }
            bottomMenuController!!.patientFilter = wrapper.patientId
        }
        try {
            fragmentManager.beginTransaction()
                .replace(R.id.content_fragment, patientRulesFragment, "CCRulesFragment").addToBackStack(null)
                .commit()
        } catch (e: IllegalStateException) {
            fragmentManager.beginTransaction()
                .replace(R.id.content_fragment, patientRulesFragment, "CCRulesFragment").addToBackStack(null)
                .commitAllowingStateLoss()
            Logger2.warn(logTag, "startRulesFragment: WARN: fragment RulesFragment: state loss!")
        }
    }

    /**
     * Does nothing while unbound or when the module has no monitor; once bound, ccModule must be
     * set.
     */
    fun stopMonitorIfBound() {
        if (serviceHelper.serviceBound) {
            val module = ccModule!!
            val ruleMonitor = module.monitor
            if (ruleMonitor != null) {
                module.stopMonitor(ruleMonitor)
            }
        }
    }

    /**
     * Visible rule fragments receive the new anonymize flag through onLoadingChanged.
     */
    override fun onAnonymizeStatusChange(isAnonymized: Boolean) {
        super.onAnonymizeStatusChange(isAnonymized)
        for (element in fragments2) {
            if (element is RuleFragment && element.isVisible) {
                (element as RuleFragment).onLoadingChanged(isAnonymized)
            }
        }
    }

    /**
     * The lifecycle tracker is recorded before super.onCreate. The back callback is registered
     * against this activity's lifecycle. Intent parsing must precede onServiceBound, which
     * consumes pendingSelection and command; when no selection is parsed, the extras must be
     * present.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        EventRecorder.trackEntry(ActivityLifecycleTracker(this, 8))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dgm_cc_content_main)
        setupNavigationDrawer()
        setupModuleActionBar()
        setupDrawerToggle()
        backCallback = ActivityBackHandler(this, 4)
        onBackPressedDispatcher.addCallback(this, backCallback)
        navView = findViewById(R.id.dgm_bottom_nav_bar)
        if (intent != null) {
            pendingSelection = DGMBaseModuleActivity.parsePatientBedBundle(intent)
            if (pendingSelection == null) {
                moduleActivityName = intent.extras!!.getString("ModuleName")
                this.command = intent.extras!!.getString("ModuleCommand")
            }
        }
        barView = UMSBarView(ToastUtils.findBarContainer(this), 0, FileTypeResolver(17))
        barView.applyMargin(MotionUtils.isWideScreen(this))
        val helper = deviceNotchHelper
        if (helper != null) {
            if (helper.isConfigurationAvailable()) {
                // The notch area and bounding list are read from the helper's holder, which is
                // cast to EvveTia.
                val cutOutRect = (helper.holder as EvveTia).cutOutRect
                barView.adaptToNotch(cutOutRect as android.graphics.Rect, (helper.holder as EvveTia).delegate as List<dalrenex.BoundingRect>)
            }
        }
        // The duhTheme setting hides the bar's container view; otherwise it is shown.
        if (QuareriaSettings.getInstance(applicationContext).duhTheme) {
            barView.hideContainerView()
        } else {
            barView.showContainerView()
        }
        barView.resetAlarms()
        barView.setMode(1)
        barView.setAlarmImageViewListener(EventDispatcher(8, this))
    }

    override fun onDestroy() {
        // Closes any open menu popup before the activity is destroyed.
        if (bottomMenuController != null) {
            val bottomMenuController = bottomMenuController
            if (bottomMenuController != null) {
                bottomMenuController.dismissPopupMenu()
            }
        }
        super.onDestroy()
    }

    override fun onDisconnected(holder: ErrorInfo?) {
        super.onDisconnected(holder)
        // Every disconnect also shows the module-disconnected alert on top of the base handling.
        connectionHelper.showAlert(getString(R.string.msg_module_disconnected), MultiTypeHandler(12, this))
    }

    /**
     * Detaching keeps the module from calling a paused activity; ccModule is set again on the next
     * onServiceBound.
     */
    override fun onPause() {
        if (ccModule != null) {
            ccModule!!.activity = null
            Logger2.verbose(ccModule!!.TAG, "unregisterDomainModuleListener")
            ccModule!!.activity = null
            ccModule!!.domainInfo = null
        }
        this.ccModule = null
        super.onPause()
    }

    override fun onPatientEdited(strPatientID: String) {
        Logger2.verbose(logTag, String.format("onPatientEdited: patientID=%s", strPatientID))
        for (fragment in fragments2) {
            if (fragment is ActionCallback && fragment.isVisible) {
                (fragment as ActionCallback).onPatientEdited(strPatientID)
            }
        }
    }

    override fun onBedInfoUpdate(bed: BedInfo?) {
        Logger2.verbose(
            logTag,
            String.format("onBedInfoUpdate: bed=%s", bed)
        )
        for (fragment in fragments2) {
            if (fragment is ActionCallback && fragment.isVisible) {
                (fragment as ActionCallback).onBedInfoUpdate(bed)
            }
        }
    }

    override fun refresh() {
        Logger2.verbose(logTag, "onMyPatientModeChange")
        for (fragment in fragments2) {
            if (fragment is ActionCallback && fragment.isVisible) {
                (fragment as ActionCallback).refresh()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items the activity does not handle are left to the rule screens' menus.
        if (item.itemId == R.id.desktop_connect_menu_item) {
            this.finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // With duhTheme set or on devices where DeviceUtils.isSh1 is false, the navigation bar is
        // shown again, but only on API 30 and later; other devices hide it each time focus
        // returns.
        if (hasFocus) {
            if (QuareriaSettings.getInstance(applicationContext).duhTheme || !DeviceUtils.isSh1()) {
                if (Build.VERSION.SDK_INT >= 30) {
                    val controller = window.insetsController
                    controller?.show(WindowInsets.Type.navigationBars())
                }
            } else {
                ToastUtils.hideNavigationBar(this)
            }
        }
    }

    companion object {
        const val INITIAL_COUNT = 0
    }
}
