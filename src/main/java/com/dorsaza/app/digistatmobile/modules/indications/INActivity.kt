/*
 * Hosts the indications module's fragment screens and connects them to the bound service. onCreate
 * sets up the layout, back handling and the top bar, and reads the launch intent as either a
 * patient bundle or a module name plus command. onServiceBound does the main work: it fetches the
 * INDICATIONSMOBILE module, rebuilds the bottom navigation, registers this activity as the
 * module's activity and listener, and then picks the first screen (the intent's patient, the
 * patients list, or the bed named by the command). Module callbacks are passed on to visible
 * fragments. onPause unregisters the activity, so it receives module events only between a bind
 * and the next pause.
 */
package com.dorsaza.app.digistatmobile.modules.indications

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowInsets
import android.view.WindowInsetsController
import app.analytics.recorder.EventRecorder
import app.archive.Logger2
import app.backpress.ActivityBackHandler
import app.backpress.BottomNavMenuController
import app.backpress.DragCompat
import app.cynelio.domain.EventDispatcher
import app.clicks.MultiTypeHandler
import app.common.CallbackHandler
import app.device.DeviceUtils
import app.error.ErrorInfo
import app.alarm.AlarmListItem
import app.error.ServerError
import app.indications.view.DomainItemsFragment
import app.indications.view.IndicationBaseFragment
import app.indications.view.IndicationListFragment
import app.lifecycle.ActivityLifecycleTracker
import app.modules2.KeyValuePair
import app.motion.MotionUtils
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.module.DGMBaseModuleActivity
import com.dorsaza.app.digistatmobile.modules.fennelia.fragment.DGMBottomNavBar
import com.dorsaza.commonlib.ui.UMSBarView
import core.BedInfo
import app.indications.events.IndicationEventListener
import evvetia.EvveTia
import settings.QuareriaSettings
import utils.FileTypeResolver
import utils.ToastUtils
import java.util.Locale

/**
 * Implements IndicationEventListener so the module calls back into the activity, which relays each
 * event to whichever fragments are currently visible.
 */
class INActivity : DGMBaseModuleActivity(), IndicationEventListener {

    val logTag = "INActivity"

    /**
     * Non-null only from onServiceBound until onPause, which sets it back to null; later code
     * dereferences it with !!.
     */
    var indicationsModule: INModule? = null

    lateinit var navView: DGMBottomNavBar

    /**
     * Rebuilt on every bind and reconnect; the previous controller's popup is dismissed and its
     * menu cleared before the replacement is built.
     */
    var bottomNavHelper: BottomNavMenuController? = null
    lateinit var backCallback: ActivityBackHandler

    lateinit var navigationBarConfig: CallbackHandler

    /**
     * Patient target parsed from the launch intent, with the patient id as key; onServiceBound
     * consumes it and clears it whether or not the patient is found.
     */
    var pendingNavigation: KeyValuePair? = null

    var myPatientsFragment: DomainItemsFragment? = null

    val moduleSettings = ModuleSettings()

    /**
     * Display options of the module links in the indication rows.
     */
    class ModuleSettings {
        var showDisabled = false

        fun showDisabled(): Boolean = showDisabled
    }

    /**
     * Empty or null means no command; otherwise "autocheck", "-1", or a bed id matched without
     * regard to case. It is reset to "" once handled so that a later bind does not run it again.
     */
    var startCommand: String? = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        EventRecorder.trackEntry(ActivityLifecycleTracker(this, 13))

        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_indications_mobile)

        this.setupNavigationDrawer()
        this.setupModuleActionBar()
        this.setupDrawerToggle()

        this.backCallback = ActivityBackHandler(this, 8)
        this.onBackPressedDispatcher.addCallback(this, this.backCallback)

        this.navView = this.findViewById(R.id.bottom_navigation)

        if (this.intent != null) {
            // A patient bundle takes priority: when one parses, ModuleName and ModuleCommand are
            // never read, so startCommand keeps its "" default.
            this.pendingNavigation = parsePatientBedBundle(this.intent)

            if (this.pendingNavigation == null) {
                // The !! requires a launch intent without a patient bundle to carry extras.
                this.moduleActivityName = intent.extras!!.getString("ModuleName")
                this.startCommand = intent.extras!!.getString("ModuleCommand")
            }
        }

        // The top bar is built here, but its notch layout, theme visibility, alarm reset, mode and
        // alarm listener all have to be applied in the steps that follow.
        this.barView = UMSBarView(ToastUtils.getBarContext(this), 0, FileTypeResolver(17))
        this.barView!!.applyMargin(MotionUtils.isWideScreen(this))
        val notchHelper = this.deviceNotchHelper
        // The bar adapts to the cutout only when the notch helper reports that its configuration
        // is available.
        if (notchHelper != null && notchHelper.isConfigurationAvailable()) {
            val evveTia = notchHelper.holder as EvveTia
            this.barView!!.adaptToNotch(evveTia.cutOutRect as Rect, evveTia.delegate as List<dalrenex.BoundingRect>)
        }

        // With duhTheme on, the bar's container view is hidden; otherwise it is shown.
        if (QuareriaSettings.getInstance(this.applicationContext).duhTheme) {
            this.barView!!.hideContainerView()
        } else {
            this.barView!!.showContainerView()
        }

        this.barView!!.resetAlarms()
        this.barView!!.setMode(1)
        this.barView!!.setAlarmImageViewListener(EventDispatcher(15, this))
    }

    public override fun onDestroy() {
        if (this.bottomNavHelper != null) {
            this.bottomNavHelper!!.dismissPopupMenu()
        }

        super.onDestroy()
    }

    public override fun onServiceBound(e: ErrorInfo?) {
        var matchedItem: AlarmListItem? = null
        // The base class always receives null here, whatever error was passed in.
        super.onServiceBound(null)

        Logger2.verbose(logTag, String.format("onServiceBound: command=%s, intentUri=%s", this.startCommand, null))
        // Anonymization and patient format are pushed to visible fragments before the module is
        // looked up.
        this.onAnonymizeStatusChange(this.serviceHelper.service.isAnonymized())
        this.onPatientFormatChange()

        // The non-nullable cast requires the registry to hold an INModule under this key.
        val module = this.serviceHelper.service.moduleRegistry!!.getModule("INDICATIONSMOBILE") as INModule
        this.indicationsModule = module
        this.navigationBarConfig = module.loadNavigationConfiguration()
        if (this.bottomNavHelper != null) {
            this.bottomNavHelper!!.dismissPopupMenu()
            this.bottomNavHelper!!.clearMenu()
        }
        this.bottomNavHelper = BottomNavMenuController(
            this,
            R.id.nav_menu_container,
            this.navView,
            this.serviceHelper,
            this.navigationBarConfig
        ).buildMenu()

        val command = this.startCommand
        // The bed filter is seeded from the raw command before any bed is matched, so a command of
        // "12" sets bedFilter to "12". A command of "autocheck" or "-1" is seeded the same way.
        if (command != null && !command.isBlank()) {
            this.bottomNavHelper?.bedFilter = this.startCommand!!
        }

        val currentModule = this.indicationsModule
        if (currentModule != null) {
            // From here on, module events reach this activity through the IndicationEventListener
            // overrides below.
            currentModule.activity = this
            currentModule.listener = this
        }

        if (Build.VERSION.SDK_INT >= 24) {
            DragCompat.getFirstLocale(applicationContext.resources.configuration.locales)
        } else {
            val locale = applicationContext.resources.configuration.locale
        }

        // Only fragments that are both IndicationBaseFragment and visible redraw for the new
        // binding.
        for (fragment in this.getFragments2()) {
            if (fragment is IndicationBaseFragment && fragment.isVisible) {
                Logger2.verbose(logTag, String.format("onServiceBound: fragment=%s", fragment.javaClass.simpleName))
                fragment.refreshUi()
            }
        }

        // Without a connection, the disconnect path shows its notice. Views are refreshed only
        // when connected and systemUnreliable is false.
        if (!this.serviceHelper.service.isConnected()) {
            this.onDisconnected(null)
        } else if (!this.systemUnreliable) {
            this.refreshViews()
        }

        // Open the indications of the patient passed in the launch intent
        val navigation = this.pendingNavigation
        if (navigation != null) {
            val patientId = navigation.key
            // A null or empty patient id skips the search.
            if (patientId != null && patientId.length > 0) {
                val patientsModule = this.indicationsModule
                if (patientsModule != null) {
                    for (element in patientsModule.patients) {
                        val item = element as AlarmListItem
                        // The first patient whose id matches opens its indications, and the early
                        // return skips the command handling below.
                        if (item.patientId == patientId) {
                            this.pendingNavigation = null
                            this.startIndicationsFragment(item)
                            return
                        }
                    }
                }
            }

            // Cleared even when no patient matched, so the next bind does not retry it.
            this.pendingNavigation = null
        }

        // Without a command, show the patients list unless an indications list is already visible
        if (this.startCommand == null || this.startCommand!!.isEmpty()) {
            // The loop runs once: it looks for a visible IndicationListFragment and stops at the
            // first one. If none exists, it opens a fresh patients list. This keeps an open
            // indications list in place when the service rebinds.
            var indicationsVisible = false
            val fragments = this.getFragments2().iterator()

            while (true) {
                if (fragments.hasNext()) {
                    val fragment = fragments.next()
                    if (fragment !is IndicationListFragment || !fragment.isVisible) {
                        continue
                    }

                    indicationsVisible = true
                }

                if (indicationsVisible) {
                    break
                }

                Logger2.verbose(logTag, "startMainFragment")
                this.myPatientsFragment = this.startPatientsFragment()
                break
            }
        }

        // Reaching the command branch needs a non-empty command.
        if (this.startCommand == null || this.startCommand!!.isEmpty()) {
            return
        }

        androidx.savedstate.SavedStateHelpers.logDebug("onServiceBound: command=%s", 1, logTag, arrayOf<Any?>(this.startCommand))
        // "autocheck" (in any case) opens the patients list and clears the command.
        if (this.startCommand.equals("autocheck", ignoreCase = true)) {
            val locale = Locale.getDefault()
            androidx.savedstate.SavedStateHelpers.logInfoLocalized(emptyArray(), 0, locale, "onServiceBound: autocheck", logTag)
            this.myPatientsFragment = this.startPatientsFragment()
            this.startCommand = ""
        } else if (this.startCommand.equals("-1", ignoreCase = true)) {
            this.startCommand = ""
            ToastUtils.showToast(this, this.getString(R.string.msg_invalid_domain_item_error))
            this.finish()
        } else {
            // Any other command is treated as a bed id, and the first patient whose bedId equals
            // it, ignoring case, is selected.
            for (element in this.indicationsModule!!.patients) {
                val item = element as AlarmListItem
                val bedId: String = item.bedId
                if (this.startCommand.equals(bedId, ignoreCase = true)) {
                    matchedItem = item
                    break
                }
            }

            if (matchedItem != null) {
                this.startIndicationsFragment(matchedItem)
                this.startCommand = ""
            } else {
                // An unmatched bed logs a warning, shows a toast and finishes the activity.
                androidx.savedstate.SavedStateHelpers.logWarn("onServiceBound: WARN: bed not found! command=%s", 1, this.logTag, arrayOf<Any?>(this.startCommand))
                this.startCommand = ""
                ToastUtils.showToast(this, this.getString(R.string.msg_bed_not_found))
                this.finish()
            }
        }

    }

    /**
     * Opens the indication list for the item in the shared container, adding it to the back stack.
     * It also narrows the bottom navigation to the item's bed (when the item has one) and patient.
     */
    fun startIndicationsFragment(item: AlarmListItem?) {
        val indicationsFragment = IndicationListFragment()
        Logger2.verbose(indicationsFragment.logTag, String.format("setINDomainItem: item=%s", item))
        indicationsFragment.selected = item

        if (this.bottomNavHelper != null) {
            // The item is dereferenced only when a navigation controller exists; otherwise a null
            // item reaches the fragment unchecked.
            if (item!!.hasBed()) {
                this.bottomNavHelper!!.bedFilter = item.bedId
            }
            this.bottomNavHelper!!.patientFilter = item.patientId
        }

        val fragmentManager = this.getSupportFragmentManager()

        try {
            // commit throws IllegalStateException once the activity's state has been saved. The
            // retry with commitAllowingStateLoss still shows the fragment, but the transaction may
            // be lost if the state is restored.
            fragmentManager.beginTransaction().replace(R.id.controls_fragment_container, indicationsFragment, "INIndicationsFragment").addToBackStack(null).commit()
        } catch (stateException: IllegalStateException) {
            fragmentManager.beginTransaction().replace(R.id.controls_fragment_container, indicationsFragment, "INIndicationsFragment").addToBackStack(null)
                .commitAllowingStateLoss()
            Logger2.warn(logTag, "startIndicationsFragment: WARN: fragment IndicationsFragment: state loss!")
        }

    }

    /**
     * Removes any previous patients list and empties the back stack before putting a new list in
     * the container. The new list is returned so the caller can keep it in myPatientsFragment.
     */
    fun startPatientsFragment(): DomainItemsFragment {
        val previousFragment = this.myPatientsFragment
        if (previousFragment != null) {
            val fragmentManager = this.getSupportFragmentManager()

            try {
                fragmentManager.beginTransaction().remove(previousFragment).commit()
            } catch (stateException: IllegalStateException) {
                fragmentManager.beginTransaction().remove(previousFragment).commitAllowingStateLoss()
                Logger2.info(logTag, "State loss removing my patients fragment!")
            }

            val backStackCount = this.getSupportFragmentManager().getBackStackEntryCount()
            if (backStackCount > 0) {
                val backStackEntry = this.getSupportFragmentManager().getBackStackEntryAt(0)
                // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE. Popping to the first entry
                // inclusively clears the whole stack, so back from the new list does not return to
                // older screens.
                this.getSupportFragmentManager().popBackStack(backStackEntry.getId(), 1)
            }

            // This runs before the new fragment is created so that the old reference is not
            // reused.
            this.myPatientsFragment = null
        }

        val patientsFragment = DomainItemsFragment()
        val fragmentManager = this.getSupportFragmentManager()

        try {
            // Same state-loss fallback as startIndicationsFragment.
            fragmentManager.beginTransaction().replace(R.id.controls_fragment_container, patientsFragment, "INPatients").addToBackStack(null).commit()
        } catch (stateException: IllegalStateException) {
            fragmentManager
                .beginTransaction()
                .replace(R.id.controls_fragment_container, patientsFragment, "INPatients")
                .addToBackStack(null)
                .commitAllowingStateLoss()
            Logger2.warn(logTag, "startPatientsFragment: WARN: Main fragment my patients: state loss!")
        }

        return patientsFragment
    }

    public override fun onReconnecting() {
        // Rebuilds the navigation from a freshly loaded configuration, in the same way
        // onServiceBound does, and reapplies a pending command as the bed filter.
        this.navigationBarConfig = this.indicationsModule!!.loadNavigationConfiguration()
        if (this.bottomNavHelper != null) {
            this.bottomNavHelper!!.dismissPopupMenu()
            this.bottomNavHelper!!.clearMenu()
        }

        this.bottomNavHelper = BottomNavMenuController(this, R.id.nav_menu_container, this.navView, this.serviceHelper, this.navigationBarConfig)
            .buildMenu()
        if (this.startCommand != null && !this.startCommand!!.isBlank()) {
            this.bottomNavHelper?.bedFilter = this.startCommand!!
        }

    }

    /**
     * Each relay below forwards only to fragments that implement IndicationEventListener and are
     * visible. Hidden or back-stacked fragments miss the event and depend on refreshUi when they
     * are shown.
     */
    override fun onIndicationsLoaded(indications: ArrayList<AlarmListItem>, error: ServerError?) {
        Logger2.verbose(logTag, "onIndications")

        for (fragment in this.getFragments2()) {
            if (fragment is IndicationEventListener && fragment.isVisible) {
                fragment.onIndicationsLoaded(indications, error)
            }
        }

    }

    override fun onDomainRefresh() {
        Logger2.verbose(logTag, "onDomainRefresh")

        for (fragment in this.getFragments2()) {
            if (fragment is IndicationEventListener && fragment.isVisible) {
                fragment.onDomainRefresh()
            }
        }

    }

    override fun onPatientUpdated(bed: BedInfo) {
        Logger2.verbose(logTag, String.format("onBedInfoUpdate: bed=%s", bed))

        for (fragment in this.getFragments2()) {
            if (fragment is IndicationEventListener && fragment.isVisible) {
                fragment.onPatientUpdated(bed)
            }
        }

    }

    override fun onPatientChanged(strPatientID: String) {
        Logger2.verbose(logTag, String.format("onPatientEdited: patientID=%s", strPatientID))

        for (fragment in this.getFragments2()) {
            if (fragment is IndicationEventListener && fragment.isVisible) {
                fragment.onPatientChanged(strPatientID)
            }
        }

    }

    /**
     * The base class is updated first, then visible IndicationBaseFragment instances.
     */
    override fun onAnonymizeStatusChange(anonymized: Boolean) {
        super.onAnonymizeStatusChange(anonymized)

        for (fragment in this.getFragments2()) {
            if (fragment is IndicationBaseFragment && fragment.isVisible) {
                fragment.onAnonymizeChange(anonymized)
            }
        }

    }

    public override fun onLogout(error: ErrorInfo?) {
        super.onLogout(error)
        Logger2.verbose(logTag, "onLogout")

        for (fragment in this.getFragments2()) {
            if (fragment is IndicationBaseFragment) {
                val visible: Boolean = fragment.isVisible
            }
        }

    }

    override fun onPatientFormatChange() {
        super.onPatientFormatChange()

        for (fragment in this.getFragments2()) {
            if (fragment is IndicationBaseFragment && fragment.isVisible) {
                // Visible fragments skip format changes while the service is anonymized.
                if (!this.serviceHelper.service.isAnonymized()) {
                    fragment.onPatientFormatChange()
                }
            }
        }

    }

    override fun onDisconnected(error: ErrorInfo?) {
        super.onDisconnected(error)
        // Any open navigation popup is dismissed before the disconnect notice is shown.
        if (this.bottomNavHelper != null) {
            this.bottomNavHelper!!.dismissPopupMenu()
        }

        this.connectionHelper.showMessage(this.getString(R.string.msg_disconnect_notice), MultiTypeHandler(21, this))
    }

    /**
     * Only visible IndicationBaseFragment instances refresh their UI.
     */
    override fun refresh() {
        Logger2.verbose(logTag, "onMyPatientModeChange")

        for (fragment in this.getFragments2()) {
            if (fragment is IndicationBaseFragment && fragment.isVisible) {
                fragment.refreshUi()
            }
        }

    }

    /**
     * The main-menu item closes the activity; the other items go on to the fragments.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The base handling always runs first, and its result is returned for every item except
        // the main-menu one.
        val handled = super.onOptionsItemSelected(item)
        val itemId = item.itemId
        if (itemId == R.id.nav_to_main_menu) {
            this.finish()
            return true
        }

        return handled
    }

    override fun onPause() {
        val module = this.indicationsModule
        // Detaching here stops the module from calling a paused activity. onServiceBound registers
        // the activity again on the next bind.
        if (module != null) {
            module.activity = null
            Logger2.verbose(module.TAG, "unregisterDomainModuleListener")
            module.activity = null
            module.listener = null
        }

        this.indicationsModule = null
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // On the device identified by DeviceUtils.isSh1, with duhTheme off, a helper shows the
            // navigation bar. Otherwise, from API 30 on, the window's insets controller shows the
            // navigation bars.
            if (!QuareriaSettings.getInstance(this.applicationContext).duhTheme && DeviceUtils.isSh1()) {
                uiutils.ToastUtils.showNavigationBar(this)
            } else {
                if (Build.VERSION.SDK_INT >= 30) {
                    val insetsController: WindowInsetsController? = this.getWindow().getInsetsController()
                    if (insetsController != null) {
                        insetsController.show(WindowInsets.Type.navigationBars())
                    }
                }

            }
        }
    }

    companion object {
        const val DEFAULT_VALUE: Int = 0
    }
}
