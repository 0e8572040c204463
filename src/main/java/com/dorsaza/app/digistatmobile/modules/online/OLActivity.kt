/*
 * Runs the online patient module screen. It swaps the patient list, patient pages and widget
 * fragments in one container, passes module events on to those fragments, and opens the patient or
 * page named by the launching intent. onCreate stores the intent in one of pendingIntentData,
 * intentData, command or pendingUri. Once the service is bound, onServiceBound gets the module,
 * rebuilds the bottom navigation, handles the stored value and clears it. onResume creates the
 * keyboard helper that onPause tears down, and onPause also sets olModule to null. Until
 * onServiceBound assigns it again, the methods that need the module do nothing. requestPageWidgets
 * and requestPatientDataAsRow build API calls through the module's apiService, and
 * onGetPatientPage chooses the widget fragment that shows a fetched page.
 */
package com.dorsaza.app.digistatmobile.modules.online

import app.dispatch.CommandDispatcher
import app.collections.ViewUtils
import app.clicks.MultiTypeHandler
import app.callbacks.ObjectCallback
import app.media.DriverInfo
import app.cynelio.domain.EventDispatcher
import core.BedInfo
import core.DomainItem
import app.backpress.ActivityBackHandler
import app.backpress.BottomNavMenuController
import app.dialog.DialogManager
import app.analytics.recorder.EventRecorder
import app.error.ErrorInfo
import app.archive.Logger2
import app.modules2.KeyValuePair
import app.motion.MotionUtils
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.savedstate.SavedStateHelpers
import evvetia.EvveTia
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.module.DGMBaseModuleActivity
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientDataAsRowDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientDataRowRequestDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.WidgetDTO
import com.dorsaza.app.digistatmobile.modules.fennelia.fragment.DGMBottomNavBar
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity
import com.dorsaza.commonlib.exception.CodedError
import com.dorsaza.commonlib.ui.UMSBarView
import app.ui.util2.KeyboardListenerHelper
import app.ui.util2.ProgressListener
import i3.OnlineListener
import app.diary.dataset.DatasetCollection
import java.lang.ref.WeakReference
import app.diary.model.WidgetPatientData
import java.util.Locale
import app.chart.ChartController
import app.common.CallbackHandler
import app.common.Bed as TaskHandler
import app.vitals.datasets.CallbackDispatcher
import app.util3.AppUtils
import app.online.ui.DomainItemsFragment
import app.online.ui.IndicationsFragment
import app.online.ui.LaboratoryPageFragment
import app.online.ui.MicrobiologyFragment
import app.online.ui.OnlineWidgetsFragment
import app.online.ui.PatientDataFragment
import app.online.ui.PatientPagesFragment
import app.validation2.parseUriParams
import app.lifecycle.ActivityLifecycleTracker
import utils.ToastUtils
import utils.FileTypeResolver
import app.config.ResultHolder
import app.dataset.details.CallbackHolder
import app.online.pages.ApiResponseListener
import settings.QuareriaSettings

class OLActivity : DGMBaseModuleActivity(), OnlineListener, ProgressListener {
    /**
     * Log tag passed to Logger2 and SavedStateHelpers in this activity.
     */
    val TAG: String = "OLActivity"
    /**
     * Uri from the "ModuleUri" extra, read only when no "ModuleCommand" extra is present.
     * onServiceBound expects "patientId" and "pageId" parameters in it and sets it back to null
     * once it is used or fails.
     */
    private var pendingUri: Uri? = null
    /**
     * Patient and bed data parsed in onCreate. Its key is compared with patient ids in
     * onServiceBound, and it is always cleared there whether or not a patient matched.
     */
    private var pendingIntentData: KeyValuePair? = null
    /**
     * Module action data, read only when there is no patient and bed bundle. driverId holds the
     * patient id, and driverName holds a query string that parseIntentQuery turns into parameters.
     */
    private var intentData: DriverInfo? = null

    /**
     * Navigation configuration, assigned in onServiceBound and onReconnecting before it is passed
     * to BottomNavMenuController.
     */
    private lateinit var navigationBarConfig: CallbackHandler

    /**
     * Assigned in onCreate from R.id.ol_bottom_nav_view. Every navigation bar is built on this
     * view, so it must exist before onServiceBound or onReconnecting runs.
     */
    private lateinit var navView: DGMBottomNavBar
    /**
     * Replaced on every bind and reconnect. The previous controller's popup is dismissed and its
     * menu cleared first, so no stale menu stays on screen.
     */
    var navigationBar: BottomNavMenuController? = null
    var uiHelper: CallbackDispatcher? = null
    /**
     * The most recent patient list fragment. startPatientsFragment removes it and empties the back
     * stack before it adds a new one.
     */
    var myPatientsFragment: DomainItemsFragment? = null
    /**
     * Registered in onCreate with this activity as lifecycle owner. goBack switches it off for a
     * single press.
     */
    private lateinit var backCallback: ActivityBackHandler
    /**
     * Set in onServiceBound and set to null in onPause. The start and request methods below check
     * it and return early or do nothing while it is null.
     */
    var olModule: OLModule? = null
    /**
     * Created again in every onResume, and its listeners are detached in onPause. onPause
     * therefore depends on the lifecycle having run onResume first.
     */
    private lateinit var keyboardEvent: KeyboardListenerHelper

    /**
     * Value of the "ModuleCommand" extra, blank when no command is given. The values "autocheck"
     * and "-1" are handled specially. Any other value is compared with patient code text, and a
     * non-blank value also becomes the navigation bar's bed filter.
     */
    var command: String? = ""

    companion object {
        const val DEFAULT_VALUE: Int = 0

        /**
         * Splits driverName on "&" and then each part on "=". Only parts with exactly two pieces
         * are kept. For example, "pageId=7&flag&a=b=c" gives {pageId=7}. "k=" gives {k=""}. A
         * repeated key keeps its first position in the map but takes the last value. A null
         * driverName gives an empty map.
         */
        fun parseIntentQuery(driverInfo: DriverInfo): LinkedHashMap<String, String?> {
            val params = LinkedHashMap<String, String?>()
            driverInfo.driverName?.let { queryString ->
                val queryParts: List<String> = queryString.split("&")

                for (part in queryParts) {
                    val keyValue: List<String> = part.split("=")
                    if (keyValue.size == 2) {
                        val key = keyValue[0]
                        val value = keyValue[1]
                        params.put(key, value)
                    }
                }
            }

            return params
        }
    }

    override
    fun onDomainRefresh() {
        Logger2.verbose(TAG, "onDomainRefresh")

        // Only fragments that are both visible and OnlineListener implementations get the refresh.
        for (frag: Fragment? in getFragments2()) {
            if (frag is OnlineListener && frag.isVisible()) {
                frag.onDomainRefresh()
            }
        }
    }

    /**
     * Disabling the callback for one dispatch lets the press reach the dispatcher's other enabled
     * callbacks or its fallback, instead of this activity's handler. Enabling it again right away
     * means later presses are intercepted as before.
     */
    fun goBack() {
        backCallback.isEnabled = false
        onBackPressedDispatcher.onBackPressed()
        backCallback.isEnabled = true
    }

    override fun onServiceBound(error: ErrorInfo?) {
        var domainItem: DomainItem? = null

        super.onServiceBound(null)

        Logger2.verbose(TAG, "onServiceBound")

        // The anonymized state and the patient format are applied before the fragments are
        // refreshed further down, so visible patient data already uses them.
        val isAnonymized = serviceHelper!!.service.isAnonymized()
        onAnonymizeStatusChange(isAnonymized)
        onPatientFormatChange()

        // The module is looked up by the "ONLINEMOBILE" key and cast to OLModule. The listener
        // registration and all later navigation in this method go through it.
        olModule = serviceHelper!!.service.moduleRegistry!!.getModule("ONLINEMOBILE") as OLModule


        navigationBarConfig = olModule!!.loadNavigationConfiguration()

        // The old controller is dismissed and cleared before it is replaced, so a popup opened
        // from the previous menu does not outlive it.
        navigationBar?.dismissPopupMenu()
        navigationBar?.clearMenu()
        navigationBar = BottomNavMenuController(this, 2131297451, navView, serviceHelper!!, navigationBarConfig).buildMenu()

        // Carries a pending command into the new bar as its bed filter. For example, command "B12"
        // filters the bar to bed "B12" before any patient is resolved.
        command?.let { cmd ->
            if (!cmd.isBlank()) {
                navigationBar?.setBedFilter(cmd)
            }
        }

        // For a disabled module, a toast naming the module is shown and the activity finishes.
        // finish() only schedules the close, so the remaining steps still run.
        if ((olModule != null) && !olModule!!.enabled) {
            ToastUtils.showToast(this, getString(R.string.generic_sharp)+" "+getString(R.string.module_name_online_mobile))
            finish()
        }

        // Visible indications fragments reload their data now that the module is available.
        for (frag: Fragment? in getFragments2()) {
            if (frag is IndicationsFragment && frag.isVisible()) {
                frag.loadIndications()
            }
        }

        // Registers this activity as the module's listener, so module events arrive in the
        // overrides below. onPause sets it back to null.
        if (olModule != null) {
            // IOLApiListener (online mobile)
            olModule!!.olListener = this
            // domain module listener
            olModule!!.olListener = this
        }

        // Stops early when the user module reports isStartTimePending as false. The bar shows the
        // user text, a not-logged message is shown, and the activity finishes without handling any
        // intent data.
        val userModule: UserModule? = serviceHelper!!.getUserModule()
        if (!userModule!!.isStartTimePending) {
            barView!!.setUser(getString(2131952665))
            ToastUtils.showToast(this, getString(R.string.login_generic_error_user))
            finish()
            return
        }

        // Visible patient data fragments redraw their patient view after the service bind.
        for (frag2: Fragment? in this.getFragments2()) {
            if (frag2 is PatientDataFragment && frag2.isVisible()) {
                frag2.onPatientViewRefresh()
            }
        }

        // When the service is not connected, the disconnected dialog is shown. When it is
        // connected, the views are refreshed only if systemUnreliable is false.
        val isOnline = serviceHelper!!.service.isConnected()
        if (!isOnline) {
            onDisconnected(null)
        }
        else if (!systemUnreliable) {
            refreshViews()
        }

        // The patient and bed bundle is handled first. A non-empty key is compared exactly with
        // each patient id. A match opens that patient's pages and returns. Without a match,
        // handling falls through and the bundle is cleared at the next step.
        pendingIntentData?.let { pendingPatientBed ->
            pendingPatientBed.key?.let { key ->
                if (key.length > 0) {
                    olModule?.let {
                        for (patient in olModule!!.patients) {
                            if (patient.getPatientId().equals(key)) {
                                pendingIntentData = null
                                startPagesFragment(patient)
                                Logger2.verbose(TAG, "onServiceBound: returning..")
                                return
                            }
                        }
                    }
                }
            }
        }
        pendingIntentData = null

        // Module action path. Each branch reached with a non-empty driverId returns, so nothing
        // after this block runs. first throws NoSuchElementException when no patient has the id,
        // and the catch then shows an error and finishes. With {pageId=7}, page 7 is fetched. With
        // no parameters, the patient's pages open. Any other parameters produce an error and the
        // activity finishes.
        intentData?.let { action ->
            action.driverId?.let { id ->
                if (id.length > 0) {
                    olModule?.let {
                        try {
                            val patient = olModule!!.patients.first { it.getPatientId() == id }
                            val params = parseIntentQuery(action)
                            if (params.containsKey("pageId")) {
                                intentData = null
                                // A non-numeric pageId such as "x" makes toInt throw
                                // NumberFormatException, which the catch below handles.
                                val pageId = params.get("pageId")!!.toInt()
                                olModule?.let {
                                    olModule!!.fetchPatientPage(patient, pageId)
                                } ?: run {
                                    Logger2.warn(TAG, String.format("intentActionData: OLModule is null"))
                                    ToastUtils.showToast(this, getString(R.string.common_network_click_error))
                                    finish()
                                }
                                return
                            }
                            else if (params.isEmpty()) {
                                intentData = null
                                startPagesFragment(patient)
                                return
                            }
                            intentData = null
                            ToastUtils.showToast(this, getString(R.string.common_network_click_error))
                            finish()
                        }
                        catch (ex: Exception) {
                            intentData = null
                            SavedStateHelpers.logWarn("intentActionData: err %s", 1, TAG, arrayOf<Any?>(ex.message))
                            ToastUtils.showToast(this, getString(R.string.common_network_click_error))
                            finish()
                        }
                        return
                    }
                }
            }
        }
        intentData = null

        // With no command and no uri, the patient list opens unless a pages, patient list or
        // widgets fragment is already visible. A rebind then keeps the screen the user is on.
        if (command.isNullOrEmpty() && pendingUri == null) {
            val exists = getFragments2().firstOrNull { (it is PatientPagesFragment && it.isVisible()) || (it is DomainItemsFragment && it.isVisible()) || (it is OnlineWidgetsFragment && it.isVisible()) }
            if (exists == null) {
                myPatientsFragment = startPatientsFragment()
            }
        }

        // Order of resolution: "autocheck", then "-1", then a patient code match, then the uri,
        // then the module's selected item. If none of these applies, the method shows an error and
        // finishes.
        if (!command.isNullOrEmpty() || pendingUri != null) {
            SavedStateHelpers.logDebug("onServiceBound: command=%s", 1, TAG, arrayOf<Any?>(command))
            val cmd = command
            var patient: ResultHolder? = null
            if (cmd != null) {
                // "autocheck" is matched case-insensitively. It opens the patient list, clears the
                // command and returns without reading the uri.
                if (cmd.equals("autocheck", ignoreCase = true)) {
                    SavedStateHelpers.logInfoLocalized(arrayOf<Any?>(), 0, Locale.getDefault(), "onServiceBound: autocheck", TAG)
                    if (olModule != null) {
                        myPatientsFragment = startPatientsFragment()
                    }
                    command = ""
                    return
                }

                // "-1" means not logged in. The command is cleared, a message is shown and the
                // activity finishes.
                if (cmd.equals("-1", ignoreCase = true)) {
                    command = ""
                    ToastUtils.showToast(this, getString(R.string.common_alert_not_logged))
                    finish()
                    return
                }

                // firstOrNull compares codeText case-insensitively and gives null instead of
                // throwing. The match is used only if the uri below does not lead to a page first.
                patient = olModule!!.patients.firstOrNull { cmd.equals(it.item.patient.codeText, ignoreCase = true) }
            }

            // The uri leads to a page only when both "patientId" and "pageId" are present and
            // pageId parses as an integer. For example, pageId "abc" gives a null index and
            // handling falls through. first throws NoSuchElementException for an unknown patient
            // id. That case is logged and the uri is cleared.
            pendingUri?.let { uri ->
                val segments: Map<String, String?>
                try {
                    segments = parseUriParams(uri, moduleActivityName)
                    if (segments.containsKey("patientId") && segments.containsKey("pageId")) {
                        val id = segments["patientId"]
                        val pageId = segments["pageId"]
                        val index = if (pageId != null) pageId.toIntOrNull() else null
                        val patient2 = olModule?.patients?.first { it.getPatientId() == id }
                        if (patient2 != null && index != null) {
                            olModule?.let {
                                olModule!!.fetchPatientPage(patient2, index)
                                pendingUri = null
                                return
                            } ?:  run {
                                Logger2.warn(TAG, String.format("intentActionData: OLModule is null"))
                                ToastUtils.showToast(this, getString(R.string.common_network_click_error))
                                finish()
                            }
                            return
                        }
                    }
                } catch (ex: NoSuchElementException) {
                    SavedStateHelpers.logWarn("intentUri: WARN: patient not found! uri=%s", 1, TAG, arrayOf<Any?>(pendingUri))
                    pendingUri = null
                } catch (ex: Exception) {
                    pendingUri = null
                    SavedStateHelpers.logWarn("intentUri: err %s", 1, TAG, arrayOf<Any?>(ex.message))
                }
            }

            // A patient matched by command opens its pages. Both inputs are cleared so a later
            // bind does not handle them again.
            patient?.let {
                startPagesFragment(it)
                command  = ""
                pendingUri = null
                return
            }

            // Logs whichever input failed to resolve, preferring the uri when both were given.
            if (pendingUri != null) {
                SavedStateHelpers.logWarn("onServiceBound: WARN: bed not found! uri=%s", 1, TAG, arrayOf<Any?>(pendingUri))
            } else {
                SavedStateHelpers.logWarn("onServiceBound: WARN: bed not found! command=%s", 1, TAG, arrayOf<Any?>(command))
            }

            // As a fallback, the module's currently selected item is wrapped in a ResultHolder and
            // its pages are opened.
            val currentModule: DGMBaseDomainModule? = olModule

            currentModule?.let { currentModule ->
                if (currentModule.hasSelectedItem()) {
                    val selected: DomainItem? = currentModule.selectedItem.item
                    domainItem = selected
                }

                domainItem?.let { holder ->
                    startPagesFragment(ResultHolder(holder))
                    command = ""
                    return
                }
            }

            // Nothing resolved, so the command is cleared, a generic error is shown and the
            // activity finishes.
            command = ""
            ToastUtils.showToast(this, getString(R.string.common_generic_error))
            finish()
        }
    }

    /**
     * Rebuilds the navigation bar the same way onServiceBound does and reapplies a non-blank
     * command as the bed filter. This method does not handle any intent data.
     */
    override fun onReconnecting() {
        navigationBarConfig = olModule!!.loadNavigationConfiguration()

        navigationBar?.dismissPopupMenu()
        navigationBar?.clearMenu()
        navigationBar = BottomNavMenuController(this, 2131297451, navView, serviceHelper!!, navigationBarConfig).buildMenu()

        command?.let { cmd ->
            if (!cmd.isBlank()) {
                navigationBar?.setBedFilter(cmd)
            }
        }
    }

    /**
     * This forwarder and the other data and error forwarders without a visibility check reach
     * every attached OnlineListener fragment, including hidden ones, so fragments in the back
     * stack stay current.
     */
    override fun onPatientsLoaded(error: ErrorInfo?, items: ArrayList<*>?) {
        for (frag: Fragment? in getFragments2()) {
            if (frag is OnlineListener) {
                frag.onPatientsLoaded(error, items)
            }
        }
    }

    override fun onPageDataError(error: ErrorInfo?, pageId: String?) {
        for (frag: Fragment? in getFragments2()) {
            if (frag is OnlineListener) {
                frag.onPageDataError(error, pageId)
            }
        }
    }

    /**
     * Only visible fragments are told that the patient reference changed.
     */
    override fun onPatientRefChanged(oldRef: Int, patientRef: String) {
        for (frag: Fragment? in getFragments2()) {
            if (frag is OnlineListener && frag.isVisible()) {
                frag.onPatientRefChanged(oldRef, patientRef)
            }
        }
    }

    override fun onPatientDataLoaded(error: ErrorInfo?, data: ArrayList<*>?) {
        for (frag: Fragment? in getFragments2()) {
            if (frag is OnlineListener) {
                frag.onPatientDataLoaded(error, data)
            }
        }
    }

    override fun onPatientDataError(error: ErrorInfo?, data: ArrayList<*>?) {
        for (frag: Fragment? in getFragments2()) {
            if (frag is OnlineListener) {
                frag.onPatientDataError(error, data)
            }
        }
    }

    override fun onPatientsDataError(error: ErrorInfo?, data: ArrayList<*>?) {
        for (frag: Fragment? in getFragments2()) {
            if (frag is OnlineListener) {
                frag.onPatientsDataError(error, data)
            }
        }
    }

    override fun onWidgetsDataError(error: ErrorInfo?, widgets: ArrayList<*>?) {
        for (frag: Fragment? in getFragments2()) {
            if (frag is OnlineListener) {
                frag.onWidgetsDataError(error, widgets)
            }
        }
    }

    public override fun onPatientsRefreshed(error: ErrorInfo?, items: ArrayList<*>?) {
        for (frag: Fragment? in getFragments2()) {
            if (frag is OnlineListener) {
                frag.onPatientsRefreshed(error, items)
            }
        }
    }

    override fun onWidgetsLoaded(error: ErrorInfo?, collection: DatasetCollection?) {
        for (frag: Fragment? in getFragments2()) {
            if (frag is OnlineListener) {
                frag.onWidgetsLoaded(error, collection)
            }
        }
    }

    override fun onSettingsUpdated(error: ErrorInfo?, settings: TaskHandler?) {
        for (frag: Fragment? in getFragments2()) {
            if (frag is OnlineListener) {
                frag.onSettingsUpdated(error, settings)
            }
        }
    }

    /**
     * Only visible OnlineListener fragments receive the mode change.
     */
    override fun onMyPatientModeChange() {
        Logger2.verbose(TAG, "onMyPatientModeChange")
        for (frag: Fragment? in getFragments2()) {
            if (frag is OnlineListener && frag.isVisible()) {
                frag.onMyPatientModeChange()
            }
        }
    }

    override fun onBedInfoUpdate(bed: BedInfo?) {
        Logger2.verbose(TAG, String.format("onBedInfoUpdate: bed=%s", bed))
        for (frag: Fragment? in this.getFragments2()) {
            if (frag is OnlineListener && frag.isVisible()) {
                frag.onBedInfoUpdate(bed)
            }
        }
    }

    /**
     * The base class handles the state first, then each visible PatientDataFragment gets the new
     * flag.
     */
    override fun onAnonymizeStatusChange(anonymized: Boolean) {
        super.onAnonymizeStatusChange(anonymized)
        for (frag: Fragment? in this.getFragments2()) {
            if (frag is PatientDataFragment && frag.isVisible()) {
                (frag as PatientDataFragment).setAnonymized(anonymized)
            }
        }
    }

    /**
     * Visible patient data fragments are reformatted only while the anonymized flag is false.
     */
    override fun onPatientFormatChange() {
        super.onPatientFormatChange()
        for (frag: Fragment? in this.getFragments2()) {
            if (frag is PatientDataFragment && frag.isVisible && !anonymized) {
                (frag as PatientDataFragment).onPatientFormatChange()
            }
        }
    }

    /**
     * Only visible OnlineListener fragments receive the edited patient id.
     */
    override fun onPatientEdited(strPatientID: String) {
        Logger2.verbose(TAG, String.format("onPatientEdited: patientID=%s", strPatientID))
        for (frag: Fragment? in getFragments2()) {
            if (frag is OnlineListener && frag.isVisible()) {
                frag.onPatientEdited(strPatientID)
            }
        }
    }

    /**
     * The navigation popup is dismissed before the disconnected dialog is shown, so the two do not
     * overlap. connectionHelper must be set at this point.
     */
    override fun onDisconnected(error: ErrorInfo?) {
        super.onDisconnected(error)
        navigationBar?.dismissPopupMenu()
        val dialogManager: DialogManager = connectionHelper!!
        dialogManager.showDisconnectedDialog(
            getString(R.string.module_name_online_mobile),
            CallbackHolder(29, this)
        )
    }

    /**
     * When the module is disabled, an OK dialog about it is shown and the method returns.
     */
    override fun onLogout(error: ErrorInfo?) {
        super.onLogout(error)
        Logger2.verbose(TAG, "onLogout")
        if (!olModule!!.enabled) {
            connectionHelper!!.showOkDialog(getString(R.string.common_alert_module_disabled), MultiTypeHandler(28, this))
            return
        }

        for (frag: Fragment? in this.getFragments2()) {
            if (frag is PatientDataFragment) {
                frag.isVisible()
            }
        }
    }

    /**
     * The lifecycle tracker is registered before super.onCreate. The layout is set before the
     * drawer, the action bar and findViewById use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        EventRecorder.trackEntry(ActivityLifecycleTracker(this, 9))
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_ol_activity)
        setupNavigationDrawer()
        setupModuleActionBar()
        setupDrawerToggle()

        // Registering with this activity as owner ties the callback to the activity's lifecycle.
        backCallback = ActivityBackHandler(this, 13)
        onBackPressedDispatcher.addCallback(this,  backCallback)

        navView = findViewById(R.id.ol_bottom_nav_view)

        // Intent data is read in priority order: the patient and bed bundle, then the module
        // action bundle, then the ModuleName, ModuleCommand and ModuleUri extras. The last path
        // uses getExtras()!!, so it requires the intent to carry extras.
        if (intent != null) {
            pendingIntentData = DGMBaseModuleActivity.parsePatientBedBundle(getIntent())
            if (pendingIntentData == null) {
                intentData = DGMBaseModuleActivity.parseModuleActionBundle(getIntent())
            }
            if (intentData == null && pendingIntentData == null) {
                // inizializza il modulo corretto dai dati del bundle
                setModuleActivityName(getIntent().getExtras()!!.getString("ModuleName"))

                // The uri is read only when ModuleCommand is missing. A command therefore always
                // takes precedence over a uri.
                command = getIntent().getExtras()!!.getString("ModuleCommand")
                if (command == null) {
                    pendingUri = getIntent().getExtras()!!.getParcelable<Uri?>("ModuleUri")
                }
            }
        }

        // The bar view wraps the content view. Notch cut-out data is applied only when the notch
        // helper exists and reports its configuration as available.
        val contentView: View = ToastUtils.getContentView(this)
        barView = UMSBarView(contentView, 0, FileTypeResolver(17))
        deviceNotchHelper?.let { helper ->
            if (helper.isConfigurationAvailable()) {
                val state = (helper.holder as EvveTia)
                @Suppress("UNCHECKED_CAST")
                barView!!.adaptToNotch(state.cutOutRect as Rect?, state.delegate as List<dalrenex.BoundingRect>?)
            }
        }

        val settings: QuareriaSettings =
            QuareriaSettings.getInstance(applicationContext)

        // The duhTheme setting decides whether the bar's container is hidden or shown.
        if (settings.duhTheme) {
            barView!!.hideContainerView()
        } else {
            barView!!.showContainerView()
        }

        // Margins depend on whether the screen is wide. Alarms are reset, and the alarm image gets
        // an EventDispatcher listener.
        barView!!.applyMargin(MotionUtils.isWideScreen(this))
        barView!!.resetAlarms()
        barView!!.setMode(1)
        barView!!.setAlarmImageViewListener(EventDispatcher(29, this))

        uiHelper = CallbackDispatcher(getBaseContext())
    }

    /**
     * Inflates the my patients menu and tints its icons. Returning true makes the menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater: MenuInflater = getMenuInflater()
        inflater.inflate(R.menu.menu_mypatients_activity, menu)
        tintMenuIcons(menu)
        return true
    }

    /**
     * The my patients item opens the setup screen, and the item is still passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Logger2.verbose(TAG, String.format("onOptionsItemSelected: item=%s", item))
        val id: Int = item.getItemId()

        if (id == R.id.action_my_patients) {
            MyPatientsActivity.openSetupScreen(this)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The popup is dismissed before teardown. If a chart manager exists, its context is set to
     * null and the ChartController.instance singleton is cleared, so neither keeps a reference to
     * this activity.
     */
    override fun onDestroy() {
        navigationBar?.dismissPopupMenu()
        super.onDestroy()
        MotionUtils.getChartManager(this)?.let{ chart ->
            Logger2.debug("b", "tearDown: instance destroyed")
            chart.attachContext(null)
            ChartController.instance = null
        }
    }

    /**
     * The settings item closes this activity. Every item is reported as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        super.onNavigationItemSelected(item)
        if (item.getItemId() == R.id.action_settings) {
            finish()
        }
        return true
    }

    /**
     * Called with the keyboard height when the keyboard shows. The height is forwarded to visible
     * ProgressListener fragments.
     */
    override fun onProgress2(keyboardHeight: Int) {
        Logger2.debug(TAG, String.format("onKeyboardShow: {%s} keyboardHeight=%d", TAG, keyboardHeight))

        for (frag: Fragment? in this.getFragments2()) {
            if (frag is ProgressListener && frag.isVisible()) {
                (frag as ProgressListener).onProgress2(keyboardHeight)
            }
        }
    }

    /**
     * Keyboard-hide counterpart of onProgress2, sent only to visible ProgressListener fragments.
     */
    override fun onTick() {
        Logger2.debug(TAG, String.format("onKeyboardHide {%s}", TAG))

        for (frag: Fragment? in this.getFragments2()) {
            if (frag is ProgressListener && frag.isVisible()) {
                (frag as ProgressListener).onTick()
            }
        }
    }

    /**
     * Unregisters from the module and sets olModule to null. The keyboard helper's layout
     * listeners, activity reference and context are then released before super.onPause.
     */
    public override fun onPause() {
        olModule?.let {
            Logger2.verbose(olModule!!.logTag, "unregisterDomainModuleListener")
            olModule!!.olListener = null
        }

        olModule = null

        keyboardEvent.detachKeyboardListeners()

        keyboardEvent.detachKeyboardListeners()

        keyboardEvent.activityRef = WeakReference(null)
        keyboardEvent.attachContext(null)

        super.onPause()
    }

    /**
     * Creates a new keyboard helper for this activity and adds its global layout listener to the
     * decor view, so layout changes such as the keyboard opening reach it. The attached flag stops
     * a second registration on the same helper.
     */
    public override fun onResume() {
        super.onResume()

        keyboardEvent = KeyboardListenerHelper(this)
        keyboardEvent.activity = this

        // attach the keyboard layout listener once
        if (keyboardEvent.attached) {
            Logger2.warn("e", "attachKeyboardListeners: WARN: already attached!")
            return
        }
        Logger2.verbose("e", "attachKeyboardListeners: {" + (if (keyboardEvent.getActivity() == null) "" else keyboardEvent.getActivity()!!.javaClass.simpleName) + "}")
        keyboardEvent.getActivity()!!.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(keyboardEvent.layoutListener)
        keyboardEvent.attached = true
    }

    /**
     * Does nothing while olModule is null. The navigation bar gets the patient's bed filter, when
     * the patient has a bed, and its patient filter. The pages fragment then replaces the
     * container under tag "OLPagesFragment" on the back stack.
     */
    fun startPagesFragment(patient: ResultHolder) {
        Logger2.verbose(TAG, "startPagesFragment")
        olModule?.let { module ->
            syncDrawerToggle()
            val pageFragment: IndicationsFragment? = PatientPagesFragment()

            pageFragment?.let {
                pageFragment.setOlItem(patient)
                navigationBar?.let {
                    if (patient.hasBed()) {
                        navigationBar!!.setBedFilter(patient.getBedId())
                    }
                    navigationBar!!.setPatientFilter(patient.getPatientId())
                }

                // commit throws IllegalStateException once the state is saved. The retry with
                // commitAllowingStateLoss still applies the change, but it can be lost if the
                // activity is restored.
                try {
                    supportFragmentManager.beginTransaction().replace(R.id.menu_nav_host_fragment, pageFragment, "OLPagesFragment").addToBackStack(null).commit()
                } catch (exception: IllegalStateException) {
                    supportFragmentManager.beginTransaction().replace(R.id.menu_nav_host_fragment, pageFragment, "OLPagesFragment").addToBackStack(null).commitAllowingStateLoss()
                    Logger2.warn(TAG, "startPagesFragment: WARN: fragment Pages: state loss!")
                }
            }
        }
    }


    /**
     * Returns null while olModule is null. Otherwise the fragment gets the patient and page, and
     * its widget list is refilled with the page's widgets minus those AppUtils excludes. Each kept
     * entry is cast to WidgetPatientData, and the fragment is added under its class name, which
     * also names the back stack entry.
     */
    fun startWidgetMicrobiologyFragment(patient: ResultHolder, page: app.diary.model.DomainItem): MicrobiologyFragment? {
        Logger2.verbose(TAG, "startWidgetMicrobiologyFragment")
        if (olModule == null) return null

        syncDrawerToggle()
        val widgetFragment: MicrobiologyFragment? = MicrobiologyFragment()

        widgetFragment?.let {
            widgetFragment.setOlItem(patient)

            Logger2.verbose(widgetFragment.logTag, String.format("setOLPage: current page: %s", page))
            widgetFragment.currentPage = page

            //filter widgets
            val pageWidgets = widgetFragment.widgets
            pageWidgets.clear()
            widgetFragment.currentPage.widgets.forEach({ entry ->
                if (!AppUtils.isWidgetExcluded(entry)) {
                    pageWidgets.add(entry as WidgetPatientData)
                }
            })

            // The class simple name serves as both the fragment tag and the back stack name.
            val fragTag = MicrobiologyFragment::class.java.simpleName

            try {
                supportFragmentManager.beginTransaction().replace(R.id.menu_nav_host_fragment, widgetFragment, fragTag).addToBackStack(fragTag).commit()
            } catch (exception: IllegalStateException) {
                supportFragmentManager.beginTransaction().replace(R.id.menu_nav_host_fragment, widgetFragment, fragTag).addToBackStack(fragTag).commitAllowingStateLoss()
                Logger2.warn(TAG, "startWidgetMicrobiologyFragment: WARN: fragment Pages: state loss!")
            }
        }
        return widgetFragment
    }

    /**
     * Same steps as the microbiology variant: patient and page are set, widgets are filtered by
     * AppUtils.isWidgetExcluded, and the fragment is added under its class name with a state-loss
     * fallback.
     */
    fun startWidgetLaboratoryFragment(patient: ResultHolder, page: app.diary.model.DomainItem): LaboratoryPageFragment? {
        Logger2.verbose(TAG, "startWidgetLaboratoryFragment")
        if (olModule == null) return null
        syncDrawerToggle()

        val widgetFragment: LaboratoryPageFragment? = LaboratoryPageFragment()

        widgetFragment?.let {
            widgetFragment!!.setOlItem(patient)

            Logger2.verbose(widgetFragment.logTag, String.format("setOLPage: current page: %s", page))
            widgetFragment.currentPage = page

            //filter widgets
            val pageWidgets = widgetFragment.widgets
            pageWidgets.clear()
            widgetFragment.currentPage.widgets.forEach({ entry ->
                if (!AppUtils.isWidgetExcluded(entry)) {
                    pageWidgets.add(entry as WidgetPatientData)
                }
            })

            val fragTag: String = LaboratoryPageFragment::class.java.simpleName

            try {
                supportFragmentManager.beginTransaction().replace(R.id.menu_nav_host_fragment, widgetFragment, fragTag).addToBackStack(fragTag).commit()
            } catch (exception: IllegalStateException) {
                supportFragmentManager.beginTransaction().replace(R.id.menu_nav_host_fragment, widgetFragment, fragTag).addToBackStack(fragTag).commitAllowingStateLoss()
                Logger2.warn(TAG, "startWidgetLaboratoryFragment: WARN: fragment Pages: state loss!")
            }
        }
        return widgetFragment
    }

    /**
     * Removes the previous list fragment. When the back stack is not empty, it pops back to and
     * including the first entry, because 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, which
     * empties the stack. For example, a stack of [list, pages, widgets] is fully popped, and the
     * new list becomes its only entry.
     */
    fun startPatientsFragment(): DomainItemsFragment {

        Logger2.verbose(TAG, "startPatientsFragment")

        val removeFragment = myPatientsFragment
        removeFragment?.let {
            try {
                supportFragmentManager.beginTransaction().remove(removeFragment).commit()
            } catch (exception: IllegalStateException) {
                supportFragmentManager.beginTransaction().remove(removeFragment).commitAllowingStateLoss()
                Logger2.info(TAG, "State loss removing my patients fragment!")
            }

            val backStackCount: Int = supportFragmentManager.getBackStackEntryCount()
            if (backStackCount > 0) {
                supportFragmentManager.popBackStack(supportFragmentManager.getBackStackEntryAt(0).getId(), 1)
            }

            myPatientsFragment = null
        }

        // The new list is added under tag "OLPatients" and returned, so callers can store it in
        // myPatientsFragment.
        val patientsFragment = DomainItemsFragment()
        try {
            supportFragmentManager.beginTransaction().replace(R.id.menu_nav_host_fragment, patientsFragment, "OLPatients").addToBackStack(null).commit()
        } catch (exception: IllegalStateException) {
            supportFragmentManager.beginTransaction().replace(R.id.menu_nav_host_fragment, patientsFragment, "OLPatients").addToBackStack(null).commitAllowingStateLoss()
            Logger2.warn(TAG, "startPatientsFragment: WARN: Main fragment my patients: state loss!")
        }

        return patientsFragment
    }

    /**
     * Returns null while olModule is null. Otherwise widgets are filtered as in the other widget
     * starters, and the fragment is added under tag "OLWidgetsFragment" with an unnamed back stack
     * entry.
     */
    fun startWidgetsFragment(patient: ResultHolder, page: app.diary.model.DomainItem): OnlineWidgetsFragment? {
        Logger2.verbose(TAG, "startWidgetsFragment")

        if (olModule == null) return null
        syncDrawerToggle()

        val widgetFragment:OnlineWidgetsFragment? = OnlineWidgetsFragment()
        widgetFragment?.let {
            widgetFragment.setOlItem(patient)

            Logger2.verbose(widgetFragment.logTag, String.format("setOLPage: current page: %s", page))
            widgetFragment.currentPage = page

            //filter widgets
            val pageWidgets = widgetFragment.widgets
            pageWidgets.clear()
            widgetFragment.currentPage.widgets.forEach({ entry ->
                if (!AppUtils.isWidgetExcluded(entry)) {
                    pageWidgets.add(entry as WidgetPatientData)
                }
            })

            try {
                supportFragmentManager.beginTransaction().replace(R.id.menu_nav_host_fragment, widgetFragment, "OLWidgetsFragment").addToBackStack(null).commit()
            } catch (exception: IllegalStateException) {
                supportFragmentManager.beginTransaction().replace(R.id.menu_nav_host_fragment, widgetFragment, "OLWidgetsFragment").addToBackStack(null).commitAllowingStateLoss()
                Logger2.warn(TAG, "startWidgetsFragment: WARN: fragment Pages: state loss!")
            }
        }
        return widgetFragment
    }

    /**
     * Shows an OK dialog with the message. Nothing happens when connectionHelper is null.
     */
    fun showAlert(message: String?) {
        connectionHelper?.showOkDialog(
            message,
            CommandDispatcher(28, this)
        )
    }

    /**
     * Runs only when the module and its apiService exist, and returns silently if apiService has
     * no olModule. With pageId "12" and language "en", the URL is
     * "/api/<apiVersion>/online/pages/12/widgets?Language=en". An empty language leaves out the
     * query. The response is parsed as a WidgetDTO array for ApiResponseListener. Without an HTTP
     * client, the module receives a 500 CodedError instead.
     */
    fun requestPageWidgets(pageId: String?) {
        olModule?.let { module ->
            module.apiService?.let { apiService ->
                val language = module.getQuareriaLanguage()
                if (apiService.olModule == null) {
                    Logger2.verbose(apiService.logTag, "getPageWidgets: IOLApiListener is null")
                    return
                }
                val httpClient = apiService.httpClient
                if (httpClient != null) {
                    var url = String.format("/api/%s/online/pages/%s/widgets", apiService.apiVersion, pageId)
                    if (language.length > 0) {
                        url = String.format("%s?Language=%s", url, language)
                    }
                    Logger2.debug(apiService.logTag, String.format("getPageWidgets: requesting url %s", url))
                    val listener = ApiResponseListener(apiService, 3)
                    val responseHandler = ObjectCallback(Array<WidgetDTO>::class.java, 2)
                    responseHandler.handler = listener
                    httpClient.get(url, responseHandler)
                    return
                }
                Logger2.warn(apiService.logTag, "getPageWidgets: _httpClient is null")
                apiService.olModule?.onPageWidgetsResponse(null, CodedError("Http not configured", 500, null))
            }
        }
    }

    /**
     * Same guards as requestPageWidgets. The language is always appended, so an empty language
     * gives "/api/<apiVersion>/online/patientDataAsRows/?&language=". The request is POSTed with
     * ref as the body and the reply is parsed as PatientDataAsRowDTO. Without an HTTP client, the
     * module gets a 500 CodedError.
     */
    fun requestPatientDataAsRow(ref: PatientDataRowRequestDTO?) {
        olModule?.let { module ->
            module.apiService?.let { apiService ->
                val language = module.getQuareriaLanguage()
                if (apiService.olModule == null) {
                    Logger2.verbose(apiService.logTag, "getPatientDataAsRow: IOLApiListener is null")
                    return
                }
                val httpClient = apiService.httpClient
                if (httpClient != null) {
                    val url = String.format("%s&language=%s",
                        String.format("/api/%s/online/patientDataAsRows/?", apiService.apiVersion), language)
                    Logger2.debug(apiService.logTag, String.format("getPatientDataAsRow: requesting url %s", url))
                    val listener = ApiResponseListener(apiService, 2)
                    val responseHandler = ObjectCallback(PatientDataAsRowDTO::class.java, 2)
                    responseHandler.handler = listener
                    httpClient.post(url, ref, responseHandler)
                    return
                }
                Logger2.warn(apiService.logTag, "getPatientDataAsRow: _httpClient is null")
                apiService.olModule?.onPatientDataRowResponse(null, CodedError("Http not configured", 500, null))
            }
        }
    }

    /**
     * Each failure path shows a network error toast and finishes: a non-null error, a null page,
     * or a page whose visible flag is false.
     */
    fun onGetPatientPage(error: ErrorInfo?, page: app.diary.model.DomainItem?, patientId: String?) {
        Logger2.verbose(TAG, String.format("onGetPatientPage:: page: %s", page))
        if (error != null) {
            SavedStateHelpers.logWarn("onGetPatientPage:: err: %s", 1, TAG, arrayOf<Any?>(error.formatMessage()))
            ToastUtils.showToast(this, getString(R.string.common_network_click_error))
            finish()
            return
        }
        if (page != null) {
            if (!page.visible) {
                SavedStateHelpers.logWarn("onGetPatientPage:: Page not available for mobile", 0, TAG, arrayOf())
                ToastUtils.showToast(this, getString(R.string.common_network_click_error))
                finish()
                return
            }
            try {
                // first throws NoSuchElementException when no patient has this id, and the catch
                // then finishes. A null olModule gives a null patient instead.
                val patient = olModule?.patients?.first { it -> it.getPatientId() == patientId }
                // page kind ordinal: 1 widgets, 2 laboratory, 3 microbiology
                val action: Any? = patient?.let {
                    when (AppUtils.resolveReportType(page).ordinal) {
                        1 -> startWidgetsFragment(patient!!, page)
                        2 -> startWidgetLaboratoryFragment(patient!!, page)
                        3 -> startWidgetMicrobiologyFragment(patient!!, page)
                        else -> {
                            Logger2.warn(TAG, String.format("onGetPatientPage:: UNKNOWN Page type"))
                            ToastUtils.showToast(this, getString(R.string.common_network_click_error))
                            finish()
                        }
                    }
                }
                // action is null when the patient is null, or when the chosen start method
                // returned null because olModule is null. The unknown-type branch yields Unit, so
                // it never reaches this check.
                action ?: run {
                    Logger2.warn(TAG, String.format("onGetPatientPage:: Patient is null"))
                    ToastUtils.showToast(this, getString(R.string.common_network_click_error))
                    finish()
                }
            } catch (e: Exception) {
                ViewUtils.logError("onGetPatientPage:: err: %s", 1, TAG, arrayOf<Any?>(e.message))
                ToastUtils.showToast(this, getString(R.string.common_network_click_error))
                finish()
            }

        } else {
            SavedStateHelpers.logInfo("onGetPatientPage:: Page is null", 0, TAG, arrayOf())
            ToastUtils.showToast(this, getString(R.string.common_network_click_error))
            finish()
        }
    }
}
