/*
 * Runs the alarm statistics screen: it sets up the layout, back handling and the top bar, reads a
 * pending bed selection or a module command from the launch intent, and waits for the service to
 * bind. In onServiceBound it fetches ASModule from the registry, registers itself as that module's
 * activity and listener, and builds the bottom navigation menu. It then opens a report fragment
 * for a requested patient or bed, starts the patients list, or closes with an error. onPause
 * clears those module links again, so module callbacks reach this activity only between a bind and
 * the next pause. The AlarmStatisticsView callbacks are relayed to visible child fragments, and
 * each fragment transaction retries with commitAllowingStateLoss when commit throws
 * IllegalStateException.
 */
package com.dorsaza.app.digistatmobile.modules.alarmstatistics

import alarmresponse.AlarmStatisticsView
import utils.FileTypeResolver
import alarms.StateHolder
import app.analytics.recorder.EventRecorder
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowInsets
import androidx.fragment.app.FragmentManager
import app.backpress.ActivityBackHandler
import app.backpress.BottomNavMenuController
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.module.DGMBaseModuleActivity
import com.dorsaza.app.digistatmobile.modules.fennelia.fragment.DGMBottomNavBar
import com.dorsaza.commonlib.ui.UMSBarView
import app.common.CallbackHandler
import core.BedInfo
import app.device.DeviceUtils
import app.dialog.ConfirmCallback
import app.error.ErrorInfo
import com.dorsaza.commonlib.exception.UMSError
import app.error.ServerError
import app.enummap.DomainItemsFragment
import app.enummap.PatientFragmentBase
import app.enummap.PelleTixFragment
import domain.ValueFormatterAdapter
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.Locale
import app.lifecycle.ActivityLifecycleTracker
import app.archive.Logger2
import app.modules2.KeyValuePair
import evvetia.EvveTia
import screen.ScreenUtils
import settings.QuareriaSettings
import alarmstats.PelleTix
import uiutils.ToastUtils

class ASActivity : DGMBaseModuleActivity(), AlarmStatisticsView {

    /**
     * Rebuilt on every service bind and reconnection. It stays null until onServiceBound runs,
     * which is why every use goes through a safe call.
     */
    var navigationHelper: BottomNavMenuController? = null
    /**
     * Holds the "ModuleCommand" extra. Blank means no command, "autocheck" and "-1" are special
     * values, and any other text is matched case-insensitively against bed names in
     * onServiceBound. It is reset to "" once handled.
     */
    private var moduleCommand: String? = ""
    /**
     * Holds the last patients list started through startPatientsFragment, which removes this
     * instance before it adds a new one.
     */
    var patientsFragment: DomainItemsFragment? = null
    /**
     * Assigned in onCreate from the layout, and it must be set before any BottomNavMenuController
     * is built, because the controller receives it.
     */
    private lateinit var navView: DGMBottomNavBar
    /**
     * Assigned only in onServiceBound and onReconnecting.
     */
    private lateinit var navigationBarConfig: CallbackHandler
    /**
     * Assigned in onCreate, so dispatchBackPress must not run before onCreate, or it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var backCallback: ActivityBackHandler
    /**
     * Holds the result of parsePatientBedBundle for the launch intent. When it is non-null, its
     * key is a patient id that is selected once the module's alarm items are available, and the
     * value is then cleared.
     */
    private var pendingSelection: KeyValuePair? = null
    /**
     * Starts from the default locale and is recomputed from the resource configuration in
     * onServiceBound.
     */
    private var decimalSeparator =
        DecimalFormatSymbols.getInstance(Locale.getDefault()).decimalSeparator
    /**
     * Set from the module registry in onServiceBound and cleared in onPause, so it is null between
     * a pause and the next bind.
     */
    var module: ASModule? = null
    val logTag = "ASActivity"

    /**
     * Performs the default back navigation with the back callback disabled.
     */
    fun dispatchBackPress() {
        // With the callback disabled, the dispatcher skips it and lets the next enabled callback
        // or the default behaviour handle back. Re-enabling it afterwards lets later back presses
        // reach backCallback again.
        backCallback.isEnabled = false
        onBackPressedDispatcher.onBackPressed()
        backCallback.isEnabled = true
    }

    /**
     * Called when the view is created.
     * @param savedInstanceState If the activity is being
     * re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in [.onSaveInstanceState].
     *
     *
     * **Note: Otherwise it is null.**
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Recorded before super.onCreate, so the recorder sees this activity ahead of any
        // base-class setup.
        EventRecorder.trackEntry(
            ActivityLifecycleTracker(
                this,
                12
            )
        )
        super.onCreate(savedInstanceState)

        // The layout must be set first, because the drawer and action bar setup and the
        // findViewById calls below look up views inside it.
        setContentView(R.layout.as_activity_main)
        setupNavigationDrawer()
        setupModuleActionBar()
        setupDrawerToggle()
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // once the activity is destroyed.
        backCallback = ActivityBackHandler(this, 11)
        onBackPressedDispatcher.addCallback(this, backCallback)

        navView = findViewById(R.id.as_bottom_nav_view)

        // Check if the activity was started with a specific bundle.
        if (intent != null) {
            // A non-null bed bundle takes priority, and the ModuleName and ModuleCommand extras
            // are then not read at all.
            pendingSelection = parsePatientBedBundle(intent)
            if (pendingSelection == null) {
                // In this branch the intent must carry extras, because extras!! throws
                // NullPointerException otherwise.
                setModuleActivityName(intent.extras!!.getString("ModuleName"))
                moduleCommand = intent.extras!!.getString("ModuleCommand")
            }
        }

        // Set up the UMS navigation bar.
        barView =
            UMSBarView(
                ToastUtils.barHost(this),
                0,
                FileTypeResolver(17)
            )
        // The margin applied depends on whether ScreenUtils reports a wide screen.
        barView.applyMargin(
            ScreenUtils.isWideScreen(
                this
            )
        )
        // Notch adaptation runs only when the helper exists and reports a configuration. The casts
        // of holder, cutOutRect and delegate throw ClassCastException if they hold other types.
        deviceNotchHelper?.let {
            if (it.isConfigurationAvailable()) {
                val notchConfig = it.holder as EvveTia
                barView.adaptToNotch(
                    notchConfig.cutOutRect as Rect, notchConfig.delegate as List<dalrenex.BoundingRect>
                )
            }
        }

        // The duhTheme setting hides the bar's container view; otherwise it is shown.
        if (QuareriaSettings.getInstance(applicationContext).duhTheme) {
            barView.hideContainerView()
        } else {
            barView.showContainerView()
        }

        // Tapping the alarm image simply closes this activity.
        barView.resetAlarms()
        barView.setMode(1)
        barView.setAlarmImageViewListener { this.finish() }
    }

    /**
     * Dismisses the PopUp menu when the activity is destroyed.
     */
    override fun onDestroy() {
        // Dismissed before super.onDestroy, so no popup menu stays attached to a window that is
        // being torn down.
        navigationHelper?.dismissPopupMenu()
        super.onDestroy()
    }

    /**
     * Called when the activity is paused.
     */
    override fun onPause() {
        // Both module links are dropped so the module stops calling into a paused activity.
        // onServiceBound restores them on the next bind.
        module?.let {
            it.activity = null
            Logger2.verbose(it.logTag, "unregisterDomainModuleListener")
            it.activity = null
            it.listener = null
        }
        module = null
        super.onPause()
    }

    /**
     * Called after the service is bound. Loads the module, builds the
     * navigation menu and opens the pending selection or handles the
     * module command. If the command is -1 or the requested bed is not
     * found, it shows an error message and finishes the activity.
     */
    override fun onServiceBound(error: ErrorInfo?) {
        super.onServiceBound(null)

        val msg =
            String.format("onServiceBound: command=%s, intentUri=%s", moduleCommand, null)
        val TAG = logTag
        Logger2.verbose(TAG, msg)
        // Anonymity and patient format are pushed to the visible fragments before the module is
        // fetched, so they do not depend on it.
        onAnonymizeStatusChange(serviceHelper.service.isAnonymized())
        onPatientFormatChange()

        // Looks the module up under the key "ALARMSTATISTICSMOBILE". The !! and the cast throw if
        // the registry is null, the key is missing or the entry is not an ASModule.
        module = serviceHelper.service.moduleRegistry!!.getModule("ALARMSTATISTICSMOBILE") as ASModule
        navigationBarConfig = module!!.loadNavigationConfiguration()
        // The previous controller's popup is closed and its menu cleared before it is replaced, so
        // repeated binds do not stack menus.
        navigationHelper?.dismissPopupMenu()
        navigationHelper?.clearMenu()
        navigationHelper = BottomNavMenuController(
            this,
            2131297436,
            navView,
            serviceHelper,
            navigationBarConfig
        ).buildMenu()
        // A non-blank command sets the bed filter before the command is resolved below. For
        // example, "B12" sets bedFilter to "B12", and so does "-1".
        if (!moduleCommand.isNullOrBlank()) {
            navigationHelper?.bedFilter = moduleCommand!!
        }
        // Registers as the module's activity and listener, which onPause undoes.
        module?.activity = this

        module?.let {
            it.listener = this
        }

        // From API 24 on, the first configured locale is used; older versions read the legacy
        // locale field. A German locale, for example, gives ','.
        decimalSeparator = DecimalFormatSymbols.getInstance(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                com.ralvenex.myco.ptt.FormatHelper.getFirstLocale(applicationContext.resources.configuration.locales)
            else
                applicationContext.resources.configuration.locale
        ).decimalSeparator

        // Notify the visible fragments that the service is bound.
        for (fragment in fragments2) {
            // Only fragments that are both PatientFragmentBase and visible are told the service is
            // bound; hidden ones are skipped.
            if (fragment is PatientFragmentBase) {
                if (fragment.isVisible) {
                    Logger2.verbose(
                        TAG,
                        String.format("onServiceBound: fragment=%s", fragment.javaClass.simpleName)
                    )
                    fragment.onServiceBound()
                }
            }
        }

        // If not connected, handle it as a disconnection.
        if (!serviceHelper.service.isConnected()) {
            // onDisconnected shows a dialog whose confirmation finishes the activity, but the
            // selection and command handling below still run in the meantime.
            onDisconnected(null)
        } else if (!systemUnreliable) {
            refreshViews()
        }

        // Select the destination bed if requested.
        if (pendingSelection != null) {
            // The selection is cleared before the search, so it is used once even if no item
            // matches. On a match with an item's patientId, the report opens and the method
            // returns, skipping both the patients list and the command handling.
            val bedID = pendingSelection!!.key
            pendingSelection = null
            if (bedID != null && bedID.isNotEmpty()) {
                module?.let {
                    for (item in it.alarmItems) {
                        if (item.patientId == bedID) {
                            setDomainItem(item, null)
                            return
                        }
                    }
                }
            }
        }

        // Without a moduleCommand, start the patients fragment unless the report fragment is visible.
        if (moduleCommand.isNullOrEmpty()) {
            // Starts the patients list only if no PelleTixFragment is visible, so a report already
            // on screen survives a rebind, for example after a reconnection.
            var visible = false
            for (fragment in fragments2) {
                if (fragment is PelleTixFragment) {
                    if (fragment.isVisible) {
                        visible = true
                        break
                    }
                }
            }
            if (!visible) {
                Logger2.verbose(TAG, "startMainFragment")
                patientsFragment = startPatientsFragment()
            }
        }

        // Runs only when no pending selection matched, because a match returned earlier.
        if (!moduleCommand.isNullOrEmpty()) {
            androidx.savedstate.SavedStateHelpers.logDebug("onServiceBound: command=%s", 1,
                TAG, arrayOf<Any?>(moduleCommand))
            // For "autocheck", the patients list is started unconditionally, even if the block
            // above already started one.
            if (moduleCommand.equals("autocheck", ignoreCase = true)) {
                androidx.savedstate.SavedStateHelpers.logInfoLocalized(
                    arrayOf<Any?>(),
                    0,
                    Locale.getDefault(),
                    "onServiceBound: autocheck",
                    TAG
                )
                // Clear the command and start the my patients fragment.
                patientsFragment = startPatientsFragment()
                moduleCommand = ""
            } else if (moduleCommand.equals("-1", ignoreCase = true)) {
                // Clear the command, show an error and close.
                moduleCommand = ""
                ToastUtils.showToast(
                    this,
                    getString(R.string.ERR_ASM_PROCESS_NO_PERMITS)
                )
                finish()
            } else {
                // After the loop, patientItem holds the last item checked. It is used only when
                // patientFound is true, which is why patientItem!! cannot fail there.
                var patientFound = false
                var patientItem: ValueFormatterAdapter? = null
                var patientBedName = ""
                // Requires module to be non-null; otherwise module!! throws.
                for (alarmItem in module!!.alarmItems) {
                    patientItem = alarmItem
                    patientBedName = alarmItem.item.bed.name
                    if (moduleCommand.equals(patientBedName, ignoreCase = true)) {
                        patientFound = true
                        break
                    }
                }
                if (patientFound) {
                    setDomainItem(patientItem!!, null)
                    moduleCommand = ""
                } else {
                    // When no bed matches, the activity logs a warning, shows a toast and closes.
                    // For example, the command "ICU-9" with beds "ICU-1" and "ICU-2" ends here.
                    androidx.savedstate.SavedStateHelpers.logWarn(
                        "onServiceBound: WARN: bed not found! command=%s", 1,
                        TAG, arrayOf<Any?>(moduleCommand)
                    )
                    moduleCommand = ""
                    ToastUtils.showToast(
                        this@ASActivity,
                        getString(R.string.ERR_ASM_NO_BED)
                    )
                    finish()
                }
            }
        }
    }

    override fun onReconnecting() {
        // Rebuilds the same menu and bed filter as onServiceBound without touching the module
        // links or the fragments. module!! throws if this runs after onPause cleared the module
        // and before the next bind.
        navigationBarConfig = module!!.loadNavigationConfiguration()
        navigationHelper?.dismissPopupMenu()
        navigationHelper?.clearMenu()

        // Create the navigation menu.
        navigationHelper =
            BottomNavMenuController(
                this,
                2131297436,
                navView,
                serviceHelper,
                navigationBarConfig
            ).buildMenu()
        if (!moduleCommand.isNullOrBlank()) {
            navigationHelper?.bedFilter = moduleCommand!!
        }
    }

    /**
     * Callback for when the service is disconnected.
     * This method performs necessary actions when the service is disconnected,
     * such as dismissing the PopUp menu and showing an information dialog to the user.
     */
    override fun onDisconnected(error: ErrorInfo?) {
        // Dismisses any popup menu, then asks the user to confirm. Confirming finishes the
        // activity, and dialog errors are ignored.
        super.onDisconnected(error)
        navigationHelper?.dismissPopupMenu()
        connectionHelper.showInfoDialog(getString(R.string.service_disconnected), object : ConfirmCallback {
            override fun onConfirm() = finish()
            override fun onError(error: UMSError) {}
        })
    }

    /**
     * Opens a PelleTixFragment for the item, passing the optional article, after moving the menu's
     * bed and patient filters to that item.
     */
    fun setDomainItem(selectedItem: ValueFormatterAdapter, article: PelleTix?) {
        val reportFragment = PelleTixFragment(article)
        Logger2.verbose(
            reportFragment.logTag,
            String.format("setASDomainItem: item=%s", selectedItem)
        )
        reportFragment.patientItem = selectedItem
        if (navigationHelper != null) {
            // The bed filter changes only when the item has a bed, so a bedless item keeps the
            // previous bed filter while the patient filter is always replaced.
            if (selectedItem.hasBed()) navigationHelper!!.bedFilter =
                selectedItem.bedId
            navigationHelper!!.patientFilter = selectedItem.patientId
        }

        // commit throws IllegalStateException once the state has been saved. The fallback
        // commitAllowingStateLoss still applies the change, but it can be lost if the activity is
        // recreated.
        try {
            supportFragmentManager.beginTransaction()
                .replace(R.id.as_fragmentPlaceHolder, reportFragment, "ASReportFragment")
                .addToBackStack(null).commit()
        } catch (_: IllegalStateException) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.as_fragmentPlaceHolder, reportFragment, "ASReportFragment")
                .addToBackStack(null).commitAllowingStateLoss()
            Logger2.warn(logTag, "startRulesFragment: WARN: fragment RulesFragment: state loss!")
        }
    }

    /**
     * Replaces any previous patients list with a fresh one at the root of the fragment container
     * and returns it.
     */
    fun startPatientsFragment(): DomainItemsFragment {
        val currentMyPatientsFragment = patientsFragment
        val patientsFragment = DomainItemsFragment()

        // The old instance is removed first, then the back stack is popped down to its first entry
        // inclusive, so the new fragment added below starts a clean stack.
        if (currentMyPatientsFragment != null) {
            try {
                supportFragmentManager
                    .beginTransaction()
                    .remove(currentMyPatientsFragment)
                    .commit()
            } catch (_: IllegalStateException) {
                supportFragmentManager
                    .beginTransaction()
                    .remove(currentMyPatientsFragment)
                    .commitAllowingStateLoss()
                Logger2.info(logTag, "State loss removing my patients fragment!")
            }

            // For example, with entries [patients, report], popping entry 0 inclusive removes
            // both. With an empty stack nothing is popped.
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack(
                    supportFragmentManager.getBackStackEntryAt(0).id,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            }
            // Cleared here; the callers in onServiceBound store the returned instance back into
            // this field.
            this.patientsFragment = null
        }
        try {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.as_fragmentPlaceHolder, patientsFragment, "ASPatients")
                .addToBackStack(null)
                .commit()
        } catch (_: IllegalStateException) {
            // State already saved: commit allowing state loss.
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.as_fragmentPlaceHolder, patientsFragment, "ASPatients")
                .addToBackStack(null)
                .commitAllowingStateLoss()
            Logger2.warn(logTag, "startPatientsFragment: WARN: Main fragment my patients: state loss!")
        }
        // The new fragment is returned rather than assigned, so the caller decides whether to keep
        // it in patientsFragment.
        return patientsFragment
    }

    /**
     * Handles the navigation item selection.
     * This method finishes the activity if the back arrow item is selected.
     *
     * @param item The selected menu item.
     * @return `true` if the item selection was handled successfully.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Always returns true, so every selection counts as handled. Only the back-arrow item
        // finishes the activity.
        super.onNavigationItemSelected(item)
        if (item.itemId == R.id.nav_back_arrow) {
            finish()
        }
        return true
    }

    /**
     * Forwards the device events statistics to the visible fragments.
     *
     * @param patientEventStatsList List of the patients' event statistics
     * @param error Server error, if any
     */
    override fun showEventStats(
        patientEventStatsList: ArrayList<*>,
        error: ServerError?
    ) {
        // Like the relays below, this passes the data only to visible fragments that implement
        // AlarmStatisticsView. Hidden fragments miss the update and get nothing replayed later.
        Logger2.verbose(logTag, "onDeviceEventsStats")
        for (fragment in fragments2) {
            if (fragment is AlarmStatisticsView) {
                if (fragment.isVisible) {
                    fragment.showEventStats(patientEventStatsList, error)
                }
            }
        }
    }

    /**
     * Forwards the chart configuration change to the visible fragments.
     *
     * @param stats Chart configuration
     */
    override fun showAlarm(stats: StateHolder?) {
        // Relays the possibly null state to the visible statistics fragments.
        Logger2.verbose(logTag, "onChartConfigChange")
        for (fragment in fragments2) {
            if (fragment is AlarmStatisticsView) {
                if (fragment.isVisible) {
                    fragment.showAlarm(stats)
                }
            }
        }
    }

    /**
     * Called when the user logs out.
     */
    override fun onLogout(error: ErrorInfo?) {
        // Only visible PatientFragmentBase fragments are told about the logout, after the base
        // class has handled it.
        super.onLogout(error)
        Logger2.verbose(logTag, "onLogout")
        for (fragment in fragments2) {
            if (fragment is PatientFragmentBase && fragment.isVisible) {
                fragment.onLogout()
            }
        }
    }

    /**
     * Forwards the domain refresh to the visible fragments.
     */
    override fun onComplete() {
        // Relays the completion to the visible statistics fragments.
        Logger2.verbose(logTag, "onDomainRefresh")
        for (fragment in fragments2) {
            if (fragment is AlarmStatisticsView) {
                if (fragment.isVisible) {
                    fragment.onComplete()
                }
            }
        }
    }

    /**
     * Forwards the my patients mode change to the visible fragments.
     */
    override fun refresh() {
        // Asks every visible statistics fragment to refresh itself.
        Logger2.verbose(logTag, "onMyPatientModeChange")

        // Refresh all visible fragments.
        for (fragment in fragments2) {
            if (fragment is AlarmStatisticsView) {
                if (fragment.isVisible) {
                    fragment.refresh()
                }
            }
        }
    }

    override fun onError(strPatientID: String) {
        // Relays the patient id unchanged to the visible statistics fragments.
        Logger2.verbose(
            logTag,
            String.format("onPatientEdited: patientID=%s", strPatientID)
        )
        for (fragment in fragments2) {
            if (fragment is AlarmStatisticsView) {
                if (fragment.isVisible) {
                    fragment.onError(strPatientID)
                }
            }
        }
    }

    /**
     * Called when bed status changes
     */
    override fun onModuleLoaded(bedInfo: BedInfo?) {
        // The bed info may be null and is relayed to the fragments as it is.
        Logger2.verbose(logTag, String.format("onBedInfoUpdate: bed=%s", bedInfo))
        for (fragment in fragments2) {
            if (fragment is AlarmStatisticsView) {
                if (fragment.isVisible) {
                    fragment.onModuleLoaded(bedInfo)
                }
            }
        }
    }

    /**
     * Forwards the device events to the visible fragments.
     *
     * @param patientDeviceEvents List of the patients' device events
     * @param error Server error, if any
     */
    override fun showEvents(patientDeviceEvents: ArrayList<*>, error: ServerError?) {
        // Relays the event list and the optional server error together to the visible statistics
        // fragments.
        Logger2.verbose(logTag, "onDeviceEvents")
        for (fragment in fragments2) {
            if (fragment is AlarmStatisticsView) {
                if (fragment.isVisible) {
                    fragment.showEvents(patientDeviceEvents, error)
                }
            }
        }
    }

    /**
     * Called when patient formatter specified
     */
    override fun onPatientFormatChange() {
        // While anonymized is true, fragments do not get the format change, so they keep their
        // current display.
        super.onPatientFormatChange()
        for (fragment in fragments2) {
            if (fragment is PatientFragmentBase) {
                if (fragment.isVisible) {
                    if (!anonymized) {
                        fragment.onPatientFormatChange()
                    }
                }
            }
        }
    }

    /**
     * Called when anonymity changes
     */
    override fun onAnonymizeStatusChange(isAnonymized: Boolean) {
        // Unlike the format change, the anonymity flag reaches every visible PatientFragmentBase
        // regardless of its value.
        super.onAnonymizeStatusChange(isAnonymized)
        for (fragment in fragments2) {
            if (fragment is PatientFragmentBase) {
                if (fragment.isVisible) {
                    fragment.onAnonymizeChanged(isAnonymized)
                }
            }
        }
    }

    /**
     * Shows the navigation bar when the window gains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // On gaining focus, ToastUtils shows the navigation bar only when duhTheme is off and the
        // device is an Sh1. Otherwise the insets controller shows it on API 30 and above, and
        // nothing happens below API 30.
        if (hasFocus) {
            if (!QuareriaSettings.getInstance(applicationContext).duhTheme && DeviceUtils.isSh1()) {
                ToastUtils.showNavigationBar(this)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = this.window.insetsController
                    controller?.show(WindowInsets.Type.navigationBars())
                }
            }
        }
    }

    companion object {
        const val DEFAULT_MODE = 0
    }
}
