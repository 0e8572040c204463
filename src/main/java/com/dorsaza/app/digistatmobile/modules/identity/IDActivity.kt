/*
 * Hosts the identity screens that tie devices and resource codes to patients and route the bound
 * service's identity and domain callbacks to its fragments. onCreate reads the cached capture
 * methods and turns NFC into BARCODE when NFC is off. onServiceBound then takes the "IDENTITY"
 * module, rebuilds the bottom menu and opens the main screen that fits the ScanMode. Confirm
 * screens call back into the confirm methods, which send XML requests through DGMService and set
 * pendingAction. The next device update reads pendingAction and may clear patient and flow.
 * Methods that use module!! only work between onServiceBound and onPause, because onPause drops
 * the module.
 */
package com.dorsaza.app.digistatmobile.modules.identity

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.Uri
import android.nfc.NfcManager
import android.os.BaseBundle
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.module.DGMBaseModuleActivity
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule
import com.dorsaza.app.digistatmobile.modules.fennelia.fragment.DGMBottomNavBar
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.commonlib.exception.UMSError
import com.dorsaza.commonlib.ui.UMSBarView
import com.dorsaza.commonlib.ui.cropper.CropImage
import com.dorsaza.commonlib.ui.cropper.CropImageView
import app.ui.util.DispatchRunnable as UiRunnable
import app.analytics.AnalyticsCounter
import app.service.helper.ServiceBindingHelper
import app.association.AssociationType
import app.modules2.ModuleBase
import app.modules2.KeyValuePair
import app.fennelia.ui.DispatchListener
import app.ui.dispatch.TaskDispatcher
import app.ui.dispatch.BedCounter
import app.ui.dispatch.DeviceInfo
import app.ui.dispatch.PatientRecord
import app.media.DriverInfo
import app.vitals.row.CallbackDispatcher
import app.vitals.row.CallbackDispatcher as ConnectionCallback
import app.dgm.util.DgmDispatcher
import core.BedInfo
import core.DomainCallbacks
import core.DomainItem
import core.PatientData
import app.error.ErrorInfo
import app.error.ServerError
import app.analytics.recorder.EventRecorder
import app.common.CallbackHandler
import identity.ui.BaseIdentityFragment
import identity.ui.ButtonClickListener
import identity.ui.ConfirmFragment
import fragments.DataPoint
import identity.ui.DeviceIdentityFragment
import identity.ui.DeviceListFragment
import identity.ui.EventRowHolder
import fragments.DeviceOperationFragment
import identity.ui.IdResponseDialogFragment
import identity.ui.LocationSelectionFragment
import identity.ui.PatientIdentityFragment
import identity.ui.QrScanFragment
import identity.ui.ResourceScanFragment
import identity.ui.PatientSearchFragment
import identity.ui.PatientsListFragment
import fragments.ServiceFragment
import app.device.DeviceUtils
import helpers.LogHelper
import dalrenex.NotchHelper
import app.identity.AttachState
import app.identity.IdActivityCallbacks
import app.identity.IdClickListener
import app.lifecycle.ActivityLifecycleTracker
import app.cynelio.domain.ClickHandler
import app.cynelio.domain.EventDispatcher
import app.archive.Logger2
import scan.ScanMode
import app.backpress.ActivityBackHandler
import app.backpress.BottomNavMenuController
import evvetia.EvveTia
import app.prefs.AppPreferences
import app.messages2.CreatePatientRequest
import app.messages2.AttachByIdRequest
import app.messages2.LinkResourceRequest
import app.clicks.DispatchRunnable as ClickRunnable
import identity.CacheSettings
import identity.CaptureMethod
import settings.QuareriaSettings
import utils.FileTypeResolver
import app.util.ToastUtils
import app.motion.MotionUtils
import java.util.Locale

/**
 * Activity used for Identity
 */
open class IDActivity : DGMBaseModuleActivity(), IdActivityCallbacks, DomainCallbacks {
    /**
     * Capture method for device codes. It is read from the cached prefs in onCreate and becomes
     * BARCODE whenever NFC is requested but not enabled. getCodeType returns it for every target
     * other than 1 and 3.
     */
    var deviceCodeType: CaptureMethod? = null
    /**
     * Capture method for resource codes, downgraded the same way; getCodeType returns it for
     * target 3, the target that startDeviceConfirmFragment sets.
     */
    var resourceCodeType: CaptureMethod? = null
    /**
     * Capture method for patient codes, downgraded the same way; getCodeType returns it for target
     * 1.
     */
    var patientCodeType: CaptureMethod? = null
    /**
     * Stays null until onServiceBound copies cacheSettings.identityMode into it, and later binds
     * keep the first value. startModeFragment falls back to the FULL screen while it is null, and
     * onDeviceDetachedByUser reads its ordinal with !!.
     */
    var scanMode: ScanMode? = null
    /**
     * Navigation configuration that the module reloads on every bind and reconnect; it is passed
     * with !! into each new BottomNavMenuController.
     */
    var actionHandler: CallbackHandler? = null
    var bottomNavBar: DGMBottomNavBar? = null
    /**
     * Rebuilt on every bind and reconnect. Before each rebuild, the old controller's popup is
     * dismissed and its menu cleared, so entries never pile up.
     */
    var bottomNavController: BottomNavMenuController? = null
    var backHandler: ActivityBackHandler? = null
    /**
     * Registered in onResume and unregistered in onPause whenever it is set; onDestroy drops it
     * together with scannerFragment.
     */
    var barcodeReceiver: DgmDispatcher? = null
    var scannerFragment: ConfirmFragment? = null
    /**
     * State of the current operation. ATTACHING and DETACHING keep onResume and updateTitle from
     * resetting the title, and make startMainFragment open tab 1. resetState sets it to null, and
     * so does a device update while pendingAction is 2.
     */
    var flow: AttachState? = null
    /**
     * Scan target code. resetState sets 1, the single-patient start sets 2 and prepareDeviceScan
     * sets 3. getCodeType maps 1 to the patient method, 3 to the resource method and anything else
     * to the device method. onDeviceAttachedByUser does not reopen device confirm when it is 4.
     */
    var scanTargetType = 1

    // 1: continue the flow, 2: clear patient and flow on the next device update
    var pendingAction = 0
    /**
     * Patient and bed pair parsed from the launch intent. onServiceBound looks up a patient with
     * its key and clears it only when the key or the value holds non-whitespace text, so an
     * all-blank pair is checked again on the next bind.
     */
    var parameters: KeyValuePair? = null
    /**
     * Module action parsed from the intent; it is only tried when the intent carries no patient
     * and bed bundle.
     */
    var pendingLink: DriverInfo? = null
    /**
     * Starts as "" and is set from the "ModuleCommand" extra. When it is non-blank, onServiceBound
     * applies it as both bed and patient filter, and onReconnecting applies it as the bed filter.
     * It is reset to "" once a valid session is seen, so later binds do not apply it again.
     */
    var moduleCommand: String? = ""
    /**
     * Set in onServiceBound from the module registry and nulled in onPause, after its domainInfo
     * has been cleared.
     */
    var module: IDModule? = null
    /**
     * FULL-mode status screen; startMainFragment removes the old instance before it adds a new
     * one.
     */
    var statusFragment: DataPoint? = null
    /**
     * Device list for one patient. While it exists, the menu items stay hidden and onServiceBound
     * does not restart the DOMAIN or SINGLE main screen.
     */
    var simplifiedStatusFragment: DeviceListFragment? = null
    /**
     * Patient confirm screen; resetFragments, dismissDeviceConfirm and resetState drop this
     * reference.
     */
    var patientConfirmFragment: PatientIdentityFragment? = null
    var deviceConfirmFragment: DeviceIdentityFragment? = null
    var buttonClickListener: ButtonClickListener? = null
    /**
     * Patient search dialog; selectPatient and resetState dismiss it and drop the reference.
     */
    var patientSearchFragment: PatientSearchFragment? = null
    /**
     * Device search dialog; onDeviceSearch passes results to it when it implements EventRowHolder.
     */
    var searchDeviceFragment: DialogFragment? = null
    var serviceFragment: ServiceFragment? = null
    var confirmFragment: ConfirmFragment? = null
    /**
     * Patient list shown in DOMAIN mode. The list menu items only appear while it exists and
     * simplifiedStatusFragment does not.
     */
    var patientsFragment: PatientsListFragment? = null
    var deviceOperationFragment: DeviceOperationFragment? = null
    /**
     * Loader dialog created by setLoading(true) and closeDeviceOperation, and closed and cleared
     * by setLoading(false).
     */
    var responseDialog: IdResponseDialogFragment? = null
    /**
     * Loaded in onCreate and later read with !!. It supplies the three capture methods and
     * identityMode, which decides the main screen and which confirmations set selectedPatient.
     */
    var cacheSettings: CacheSettings? = null
    /**
     * Patient record of the flow in progress. selectPatient, onPatientReceived and the
     * single-patient start set it; the device confirm screen receives it while ATTACHING, and
     * resetState clears it.
     */
    var patient: PatientRecord? = null
    var lastPatient: PatientRecord? = null
    /**
     * Device under confirmation; setResourceCode reads it with !!, so a device must be set before
     * a resource code is entered.
     */
    var device: DeviceInfo? = null
    /** Notes of the device picked from a device list. */
    var deviceNotes: String = ""
    /**
     * Resource code entered for the current device. The confirm methods send it only when it has
     * non-whitespace text and resourceValueChanged is true; every confirm resets both.
     */
    var resourceValue: String? = null
    var resourceValueChanged: Boolean = false
    /**
     * The three buttons below are looked up in setup_fab_buttons and may be null when the layout
     * lacks them; every use checks them first.
     */
    var detachButton: View? = null
    var assignButton: View? = null
    var patientsButton: View? = null
    /**
     * Domain item shown on the status screens. It hides the detach button, feeds the bed and
     * patient filters, and decides between the patient list and the device list in DOMAIN mode.
     */
    var selectedPatient: DomainItem? = null

    val dispatchRunnable = UiRunnable(22, this)
    /**
     * Last step passed to setStep or switchFragment.
     */
    var currentStep = 0
    var resourceFragment: ResourceScanFragment? = null
    var validateFragment: QrScanFragment? = null
    var dialog: Dialog? = null
    /**
     * Set by loadData, so onServiceBound asks for the assigned devices only once per activity
     * instance, even across rebinds.
     */
    var initialized = false
    @JvmField
    var addPatientFragment: LocationSelectionFragment? = null
    @JvmField
    var originFragment: Fragment? = null
    @JvmField
    var showNote = false
    @JvmField
    var note: String? = null

    /**
     * On Create
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        // The lifecycle tracker is recorded before super.onCreate runs, so the entry is logged
        // even if the base setup fails.
        EventRecorder.trackEntry(ActivityLifecycleTracker(this, 5))

        super.onCreate(savedInstanceState)
        Logger2.debug(TAG, "onCreate")
        // The layout must be set before the findViewById calls below; bottomNavBar would otherwise
        // be null and the later !! when the menu is built would throw.
        setContentView(R.layout.id_activity_screen)

        setupNavigationDrawer()

        setupModuleActionBar()

        setupDrawerToggle()
        backHandler = ActivityBackHandler(this, 5)
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backHandler!!)

        bottomNavBar = findViewById(R.id.bottom_navigation)

        // The intent is read in a fixed order. A patient and bed bundle comes first, a module
        // action bundle only if that is absent, and plain extras only when both are absent.
        // "ModuleUri" is read only when no command is given.
        if (intent != null) {
            parameters = DGMBaseModuleActivity.parsePatientBedBundle(intent)
            if (parameters == null) pendingLink = DGMBaseModuleActivity.parseModuleActionBundle(intent)
            if (pendingLink == null && parameters == null && intent.extras != null) {
                setModuleActivityName(intent.extras!!.getString("ModuleName"))
                moduleCommand = intent.extras!!.getString("ModuleCommand")
                if (moduleCommand == null) {
                    intent.extras!!.getParcelable<Uri>("ModuleUri")
                }
            }
        }

        // The bar view wraps the root content view; it is created before the notch, theme and
        // alarm setup below, which all use it with !!.
        barView = UMSBarView(findViewById(android.R.id.content), 0, FileTypeResolver(17))

        barView!!.applyMargin(MotionUtils.isWideScreen(this))

        // Only when the notch helper has a configuration are the cutout rectangle and its bounding
        // rects passed on, so the bar can adapt to the display cutout.
        val holder = deviceNotchHelper
        if (holder != null && holder.isConfigurationAvailable()) {
            val notch = holder.holder as EvveTia
            barView!!.adaptToNotch(notch.cutOutRect as Rect?, notch.delegate as List<dalrenex.BoundingRect>?)
        }
        // With the duhTheme setting on, the bar's container view is hidden; otherwise it is shown.
        if (QuareriaSettings.getInstance(applicationContext).duhTheme) barView!!.hideContainerView() else barView!!.showContainerView()

        barView!!.resetAlarms()
        barView!!.setMode(1)
        barView!!.setAlarmImageViewListener(EventDispatcher(9, this))

        // loadSettings must run before the three prefs reads below; each missing key falls back to
        // code 0 for CaptureMethod.fromCode.
        cacheSettings = CacheSettings(baseContext)
        cacheSettings!!.loadSettings()
        patientCodeType = CaptureMethod.fromCode(cacheSettings!!.prefs.getInt("PatientCodeType", 0))
        deviceCodeType = CaptureMethod.fromCode(cacheSettings!!.prefs.getInt("DeviceCodeType", 0))
        resourceCodeType = CaptureMethod.fromCode(cacheSettings!!.prefs.getInt("ResourceCodeType", 0))

        Logger2.debug(
            TAG,
            "onCreate: patient scan type=$patientCodeType, device scan type=$deviceCodeType, resource scan type=$resourceCodeType"
        )
        // Each of the three methods is checked on its own. For example, with device and resource
        // set to NFC and patient set to BARCODE, a phone without NFC turns the first two into
        // BARCODE and leaves the third as it was.
        if (deviceCodeType == CaptureMethod.NFC && !DeviceUtils.isNfcEnabled(this)) {
            Logger2.warn(TAG, "onCreate: WARN: device code nfc requested but device does not support it. Switching to barcode")
            deviceCodeType = CaptureMethod.BARCODE
        }

        if (resourceCodeType == CaptureMethod.NFC && !DeviceUtils.isNfcEnabled(this)) {
            Logger2.warn(TAG, "onCreate: WARN: resource code nfc requested but device does not support it. Switching to barcode")
            resourceCodeType = CaptureMethod.BARCODE
        }

        if (patientCodeType == CaptureMethod.NFC && !DeviceUtils.isNfcEnabled(this)) {
            Logger2.warn(TAG, "onCreate: WARN: patient code nfc requested but device does not support it. Switching to barcode")
            patientCodeType = CaptureMethod.BARCODE
        }

        // The NFC adapter is looked up only when NFC is enabled.
        if (DeviceUtils.isNfcEnabled(this)) {
            val nfcManager = getSystemService("nfc") as NfcManager?
            nfcManager?.defaultAdapter
        }

        setup_fab_buttons()

    }

    /**
     * Detach and assign share IdClickListener with index 0 and 1. A missing detach button is
     * logged; a missing assign or patients button is skipped without a log.
     */
    private fun setup_fab_buttons() {
        Logger2.info(TAG, "setup_fab_buttons")
        detachButton = this.findViewById(R.id.detach_btn_id)
        assignButton = this.findViewById(R.id.assign_btn_id)
        patientsButton = this.findViewById(R.id.fab_patients)
        if (detachButton != null) detachButton!!.setOnClickListener(IdClickListener(this, 0)) else Logger2.warn(TAG, "setup_fab_buttons: WARN: mobjDetachButtonView not found!")
        assignButton?.setOnClickListener(IdClickListener(this, 1))
        patientsButton?.setOnClickListener(ClickHandler(7, this))
    }

    /**
     * Create Options menu
     */
    final override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        Logger2.info(TAG, "onCreateOptionsMenu")
        // The menu is inflated before tintMenuIcons and the visibility loop, which both walk its
        // items.
        menuInflater.inflate(R.menu.dm_id_menu, menu)
        tintMenuIcons(menu)
        // Outside duhTheme every icon is turned black. mutate() gives the drawable its own state,
        // so the color filter does not reach other users of the same drawable resource.
        if (!QuareriaSettings.getInstance(applicationContext).duhTheme) {
            for (index in 0 until menu.size()) {
                val icon = menu.getItem(index).icon
                icon?.let {
                    icon.mutate()
                    icon.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
                }

            }
        }

        val appPreferences = AppPreferences.getInstance(this)
        // The web patient list counts as used when preferences exist and either auto-enable is "1"
        // or the user rights mode is 1.
        val usePatientListFromWeb = appPreferences != null && (appPreferences.getAutoEnableMyPatients() == "1" || (QuareriaSettings.getInstance(this).userRightsMode == 1))

        val showPatientList = cacheSettings!!.identityMode == ScanMode.DOMAIN && patientsFragment != null && simplifiedStatusFragment == null
        for (index in 0 until menu.size()) {
            val menuItem = menu.getItem(index)
            // patient_list shows only when the list may be shown and the web list is not used;
            // every other item follows showPatientList alone. For example, DOMAIN mode with the
            // patient list open and auto-enable "1" hides patient_list and shows the rest.
            if (menuItem.itemId == R.id.patient_list) menuItem.isVisible = !usePatientListFromWeb && showPatientList else menuItem.isVisible = showPatientList
        }
        return true
    }

    /**
     * On Destroy
     */
    final override fun onDestroy() {
        // The bottom menu popup is dismissed before super.onDestroy tears the activity down.
        val controller = bottomNavController
        if (controller != null) {
            controller.dismissPopupMenu()
        }
        super.onDestroy()
        // Drops the barcode receiver and scanner fragment references; if the receiver is already
        // null, only a warning is logged.
        if (barcodeReceiver != null) {
            barcodeReceiver = null
            scannerFragment = null
        } else {
            Logger2.warn(TAG, "disableIntentBarcodeScanner: already disabled!")
        }
    }

    /**
     * On Options Item Selected
     */
    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Logger2.info(TAG, String.format("onOptionsItemSelected: item=%s", item))
        // Opening the patients setup screen does not consume the item; super still gets it.
        if (item.itemId == R.id.patient_list) MyPatientsActivity.openSetupScreen(this)
        return super.onOptionsItemSelected(item)
    }

    /**
     * On Start
     */
    public override fun onStart() {
        super<DGMBaseModuleActivity>.onStart()
    }

    /**
     * On Pause
     */
    final override fun onPause() {
        // The domain listener is removed first. If the service is not bound, the exception is
        // caught, so pause still finishes.
        try {
            serviceHelper.service.setDomainListener(null)
        } catch (e2: Exception) {
            Logger2.error(TAG, "onPause: Service instance not available")
        }

        val receiver = barcodeReceiver
        // Matches the registration in onResume, so the receiver is only active while the activity
        // is in the foreground.
        receiver?.unregisterBarcodeReceiver(applicationContext)
        val domainModule: DGMBaseDomainModule? = module
        if (domainModule != null) {
            Logger2.info("IDModule", "unregisterDomainModuleListener")

            // The module stops reporting to this activity and the reference is dropped;
            // onServiceBound sets both again when the service binds.
            domainModule.domainInfo = null
            module = null
        }

        super.onPause()
    }

    /**
     * On Resume
     */
    final override fun onResume() {
        super.onResume()

        val receiver = barcodeReceiver
        receiver?.registerBarcodeReceiver(applicationContext)

        val currentFlow = flow
        // Keeps the attach or detach title while such a flow is running; any other state shows the
        // barcode title.
        if (currentFlow != AttachState.ATTACHING && currentFlow != AttachState.DETACHING) setActionBarTitle(getString(R.string.ID_BARCODE))
    }

    /**
     * On Service Bound
     */
    final override fun onServiceBound(error: ErrorInfo?) {
        super.onServiceBound(null)
        Logger2.info(TAG, "onServiceBound")
        // From here on the service sends its domain callbacks to this activity; onPause removes
        // the listener again.
        serviceHelper.service.setDomainListener(this)

        onPatientFormatChange()

        // A service that is not idle counts as busy; onServiceStateChanged then shows the busy
        // message.
        onServiceStateChanged(!serviceHelper.service.isIdle())
        // The cast throws if the registry is null or "IDENTITY" is not an IDModule, so the
        // identity module must be registered before the bind.
        module = serviceHelper.service.moduleRegistry!!.getModule("IDENTITY") as IDModule
        if (parameters != null) {
            var hasValue = false
            val id = parameters!!.key
            var i = 0
            // Each loop steps by Character.charCount, so a surrogate pair counts as one code
            // point. The key is scanned first and the value only if the key is blank.
            while (i < id.length) {
                val codePoint = id.codePointAt(i)
                if (!Character.isWhitespace(codePoint)) {
                    hasValue = true
                    break
                }
                i += Character.charCount(codePoint)
            }

            if (!hasValue) {
                val label = parameters!!.value
                i = 0
                while (i < label.length) {
                    val codePoint2 = label.codePointAt(i)
                    if (!Character.isWhitespace(codePoint2)) {
                        hasValue = true
                        break
                    }
                    i += Character.charCount(codePoint2)
                }
            }

            // Looks up the requested patient only when id or label carry text
            if (hasValue) {
                // The lookup always compares the key, even when only the value had text. The first
                // record whose patient code equals the key becomes selectedPatient. Every domain
                // item is cast to PatientRecord.
                for (item in module!!.domainItems) {
                    val record = item as PatientRecord
                    if (record.getPatientCode() == parameters!!.key) {
                        selectedPatient = record.item
                        break
                    }
                }
                // Cleared after any lookup, matched or not, so the intent's patient is applied at
                // most once.
                parameters = null
            }
        }

        // The navigation configuration is reloaded and the bottom menu rebuilt on every bind; the
        // old controller is closed first.
        actionHandler = module!!.loadNavigationConfiguration()
        val controller = bottomNavController
        if (controller != null) {
            controller.dismissPopupMenu()
            bottomNavController!!.clearMenu()
        }
        bottomNavController = BottomNavMenuController(this, 2131297448, bottomNavBar!!, serviceHelper, actionHandler!!).buildMenu()
        var commandShown = false
        val command = moduleCommand
        if (command != null) {
            var i = 0
            // A non-blank command becomes both the bed filter and the patient filter, and
            // commandShown then keeps the selected patient from overriding it.
            while (i < command.length) {
                val codePoint3 = command.codePointAt(i)
                if (!Character.isWhitespace(codePoint3)) {
                    val navController = bottomNavController
                    if (navController != null) {
                        navController.setBedFilter(moduleCommand!!)
                        bottomNavController!!.setPatientFilter(moduleCommand!!)
                        commandShown = true
                    }
                    break
                }
                i += Character.charCount(codePoint3)
            }
        }
        // Without a command, the selected patient's bed name and patient id fill the filters
        // instead.
        if (!commandShown) {
            val item = selectedPatient
            if (item != null) {
                val navController = bottomNavController
                if (navController != null) {
                    navController.setBedFilter(item.getBedName())
                    bottomNavController!!.setPatientFilter(selectedPatient!!.getPatientId())
                }
            }
        }

        val userModule: UserModule = serviceHelper.getUserModule()
        // A valid user session is required; otherwise the user is shown as unknown, a toast
        // explains the cancel and the activity finishes.
        if (userModule.isStartTimePending) {
            barView!!.setUser(userModule.session!!.displayName)
            val idModule = module
            if (idModule != null) {
                // activity and domainInfo must be set before onActivated, so the module can report
                // back to this activity.
                idModule.activity = this
                idModule.domainInfo = this
                idModule.onActivated()
            } else {
                Logger2.warn(TAG, "onServiceBound: WARN: module is null!")
            }
            val currentCommand = moduleCommand
            // The command has already been applied above, so it is cleared now and a later
            // reconnect does not apply it again.
            if (currentCommand != null && currentCommand.isNotEmpty()) moduleCommand = ""
            val domainModule: DGMBaseDomainModule? = module
            // A selection held by the module wins over the one found from the intent parameters.
            if (domainModule != null && domainModule.hasSelectedItem()) {
                selectedPatient = module!!.selectedItem!!.item
            }

            val boundModule = module
            if (boundModule != null && scanMode == null) scanMode = cacheSettings!!.identityMode

            // A main screen is only started when its fragment is missing. FULL checks
            // statusFragment, DOMAIN checks both the list and the device list, and SINGLE checks
            // the device list.
            if (boundModule != null) {
                if (scanMode == ScanMode.FULL) {
                    if (statusFragment == null) startMainFragment(0)
                } else if (scanMode == ScanMode.DOMAIN) {
                    if (simplifiedStatusFragment == null && patientsFragment == null) startMainDomainModeFragment()
                } else if (scanMode == ScanMode.SINGLE && simplifiedStatusFragment == null) {
                    startMainSinglePatientFragment()
                }
            }
            // Only visible identity fragments hear about the bind.
            for (fragment in getFragments2()) if (fragment != null && fragment is BaseIdentityFragment && fragment.isVisible) fragment.onServiceBound()
            // When the service is not connected, the disconnect path runs and the first data load
            // waits for a later bind.
            if (!serviceHelper.service.isConnected()) {
                onDisconnected(null)
                return
            }
            if (!initialized) loadData()
            return
        }
        barView!!.setUser(getString(R.string.dialog_label_unknown))
        ToastUtils.showToast(this, getString(R.string.unknown_session_cancel))
        finish()
    }

    /**
     * On Logout
     */
    final override fun onLogout(error: ErrorInfo?) {
        super.onLogout(error)
        Logger2.info(TAG, String.format("onLogout: error=%s", error))
        // While the module has a command pending, a logout message is shown with a callback and
        // nothing else happens.
        if (module!!.isCommandPending()) {
            connectionHelper.showMessage(getString(R.string.logout_pending), CallbackDispatcher(14, this))
            return
        }
        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                val callbacks = fragment as IdActivityCallbacks
            }
        }
    }

    /**
     * On Disconnected
     */
    final override fun onDisconnected(error: ErrorInfo?) {
        super.onDisconnected(error)
        // The bottom menu popup is closed before the disconnect message is shown.
        val controller = bottomNavController
        if (controller != null) {
            controller.dismissPopupMenu()
        }
        connectionHelper.showMessage(getString(2131952360), DispatchListener(14, this))
    }

    /**
     * On Reconnecting
     */
    final override fun onReconnecting() {
        // Rebuilds the menu as onServiceBound does. A non-blank command is applied here only as
        // the bed filter, and the method returns at its first non-whitespace code point.
        actionHandler = module!!.loadNavigationConfiguration()
        val controller = bottomNavController
        if (controller != null) {
            controller.dismissPopupMenu()
            bottomNavController!!.clearMenu()
        }
        bottomNavController = BottomNavMenuController(
            this,
            2131297448,
            bottomNavBar!!,
            serviceHelper,
            actionHandler!!
        ).buildMenu()
        val command = moduleCommand
        if (command != null) {
            var i = 0
            while (i < command.length) {
                val codePoint = command.codePointAt(i)
                if (!Character.isWhitespace(codePoint)) {
                    val navController = bottomNavController
                    if (navController != null) {
                        navController.setBedFilter(moduleCommand!!)
                    }
                    return
                }
                i += Character.charCount(codePoint)
            }
        }
    }

    /**
     * On Service State Changed
     */
    final override fun onServiceStateChanged(busy: Boolean) {
        super.onServiceStateChanged(busy)
        // The message is only shown when busy; an idle state shows nothing here.
        if (busy) {
            connectionHelper.showMessage(getString(2131951896), ConnectionCallback(14, this))
        }
    }

    /**
     * On OptionsItemSelectedBase
     */
    final override fun onOptionsItemSelectedBase(item: MenuItem): Boolean {
        super.onOptionsItemSelectedBase(item)
        // The home item finishes the activity. true is returned for every item, so callers treat
        // each one as handled.
        if (item.itemId == R.id.menu_home) finish()
        return true
    }

    /**
     * On Activity Result
     */
    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger2.info(TAG, String.format(Locale.getDefault(), "onActivityResult: flow=%s, requestCode=%d, resultCode=%d, data=%s", flow, requestCode, resultCode, data))

        var pictureError: UMSError? = null
        // Camera result. The bitmap comes from the "data" extra, and a missing intent, extras or
        // bitmap each end with a null image and an error. Every BaseIdentityFragment is told,
        // visible or not.
        if (requestCode == 10002) {
            if (resultCode == RESULT_OK) {
                val image: Bitmap?
                if (data != null) {
                    val extras: BaseBundle? = data.extras
                    if (extras != null) {
                        image = extras.get("data") as Bitmap?
                    } else {
                        Logger2.warn(TAG, "onActivityResult: cannot capture image: no data to read")
                        image = null
                    }
                } else {
                    Logger2.warn(TAG, "onActivityResult: WARN: data is null!")
                    image = null
                }

                if (image == null) {
                    pictureError = UMSError("Failed retrieving bitmap data from intent")
                }

                for (fragment in getFragments2()) {
                    if (fragment is BaseIdentityFragment) {
                        fragment.onPictureTaken(image, pictureError)
                    }
                }
            } else {
                // Any result code other than RESULT_OK counts as a canceled capture, and the
                // fragments get a null image with an error.
                Logger2.warn(TAG, "onActivityResult: camera capture canceled")
                val cancelError = UMSError("camera capture canceled")

                for (fragment in getFragments2()) {
                    if (fragment is BaseIdentityFragment) {
                        fragment.onPictureTaken(null, cancelError)
                    }
                }
            }
        } else {
            // Request codes other than 10002 and 203 are passed to the base activity.
            if (requestCode != 203) {
                Logger2.warn(TAG, String.format(Locale.getDefault(), "onActivityResult: requestCode '%d' not handled", requestCode))
                super.onActivityResult(requestCode, resultCode, data)
                return
            }

            // Crop result. RESULT_OK passes the cropped URI to every identity fragment, result
            // code 204 passes an error, and any other code is ignored. The !! needs a crop result
            // to be present whenever RESULT_OK is returned.
            val result: CropImageView.CropResult? = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {

                for (fragment in getFragments2()) {
                    if (fragment is BaseIdentityFragment) {
                        fragment.onImageSaved(result!!.uri, null)
                    }
                }
            } else if (resultCode == 204) {

                for (fragment in getFragments2()) {
                    if (fragment is BaseIdentityFragment) {
                        fragment.onImageSaved(null, UMSError("Failed retrieving bitmap data from intent"))
                    }
                }
            }
        }
    }

    /**
     * Bed data goes to every fragment that implements DomainCallbacks, whether or not it is
     * visible.
     */
    final override fun onBedDataChanged(list: ArrayList<*>?) {
        Logger2.info(TAG, "onBedDataChanged: error=" + null)

        for (fragment in getFragments2()) {
            if (fragment is DomainCallbacks) {
                fragment.onBedDataChanged(list)
            }
        }
    }

    final override fun onDomainBedUpdated(bed: BedInfo?) {
        Logger2.info(TAG, "onDomainBedUpdated: error=null")

        for (fragment in getFragments2()) {
            if (fragment is DomainCallbacks) {
                fragment.onDomainBedUpdated(bed)
            }
        }
    }

    /**
     * Resolved device codes reach every IdActivityCallbacks fragment, hidden ones included, so a
     * scan screen behind a dialog still gets the code.
     */
    final override fun onResolveDeviceBarcode(str: String?, error: ServerError?) {
        Logger2.info(
            TAG,
            "onResolveDeviceBarcode: error=$error, code=$str"
        )

        for (fragment in getFragments2()) {
            if (fragment is IdActivityCallbacks) {
                fragment.onResolveDeviceBarcode(str, error)
            }
        }
    }

    /**
     * Assignment changes only trigger a domain reload; the beds, patient and error are not read.
     */
    final override fun onAssignmentChanged(oldBed: BedInfo?, newBed: BedInfo?, patientData: PatientData?, errorInfo: ErrorInfo?) {
        reloadDomain()
    }

    final override fun onBedSelected(bedInfo: BedInfo?) {

    }

    final override fun onBedPatientChanged(bedInfo: BedInfo?, patientData: PatientData?, errorInfo: ErrorInfo?) {
        reloadDomain()
    }

    /**
     * Forwarded to every DomainCallbacks fragment, with no visibility check.
     */
    final override fun onMyBedsUpdated() {
        Logger2.info(TAG, "onMyBedsUpdated: error=${null}")

        for (fragment in getFragments2()) {
            if (fragment is DomainCallbacks) {
                fragment.onMyBedsUpdated()
            }
        }
    }

    final override fun onFlagChanged(flagged: Boolean, error: ServerError?) {

    }

    /**
     * Most device and patient callbacks below, like this one, reach only visible
     * IdActivityCallbacks fragments.
     */
    final override fun onRetry(msg: String?) {
        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) fragment.onRetry(
                msg
            )
        }
    }

    final override fun onPatientEdited(patientId: String?) {
        Logger2.info(TAG, "onPatientEdited")

        for (fragment in getFragments2()) {
            if (fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onPatientEdited(patientId)
            }
        }
    }

    /**
     * On error the user gets a toast, nothing is forwarded and pendingAction is kept. On success,
     * pendingAction 2 ends the flow. With continue=false the flow becomes null, so device confirm
     * is not reopened. With continue=true the value 1 is left as it is, the flow stays ATTACHING
     * and device confirm opens for the next device.
     */
    final override fun onDeviceAttachedByUser(error: ServerError?) {
        Logger2.info(TAG, "onDeviceAttachedByUser: flow=${flow}")
        if (error != null) {
            Logger2.error(TAG, "onDeviceAttachedByUser:: " + error.formatMessage())
            ToastUtils.showToast(this, error.formatMessage())
            return
        }
        EventRecorder.recordEvent(AnalyticsCounter(AssociationType.DEVICE_ASSOCIATION))
        if (pendingAction == 2) {
            setCurrentPatient(null)
            setCurrentFlow(null)
            pendingAction = 0
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onDeviceAttachedByUser(error)
            }
        }

        if (flow === AttachState.ATTACHING && scanTargetType != 4) {
            startDeviceConfirmFragment()
        }
    }

    /**
     * The error is only logged; fragments get the device and error in either case.
     */
    final override fun onDeviceAttached(device: DeviceInfo?, error: ServerError?) {
        if (error != null) {
            LogHelper.error("onDeviceAttached:: ", error.formatMessage(), TAG)
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onDeviceAttached(device, error)
            }
        }
    }

    /**
     * Same error and pendingAction handling as the attach case. The runnable is posted to the main
     * looper, so it runs after this callback returns.
     */
    final override fun onDeviceDetachedByUser(error: ServerError?) {
        Logger2.info(TAG, "onDeviceDetachedByUser: flow=$flow, error=$error")

        if (error != null) {
            Logger2.error(TAG, "onDeviceDetachedByUser:: " + error.formatMessage())
            ToastUtils.showToast(this, error.formatMessage())
            return
        }

        EventRecorder.recordEvent(AnalyticsCounter(AssociationType.DEVICE_DISASSOCIATION))

        if (pendingAction == 2) {
            setCurrentPatient(null)
            setCurrentFlow(null)
            pendingAction = 0
        }

        Handler(Looper.getMainLooper()).post(ClickRunnable(16, this, error))

        // Outside an attach or detach flow, the main screen is rebuilt from scanMode's ordinal: 1
        // opens the domain list, 2 the device list and any other the FULL screen. Inside a flow,
        // back is pressed instead. After pendingAction 2 the flow is null, so the main screen is
        // rebuilt.
        if (error == null) {
            val currentFlow = flow
            if (currentFlow != AttachState.ATTACHING && currentFlow != AttachState.DETACHING) {
                when (scanMode!!.ordinal) {
                    1 -> startMainDomainModeFragment()
                    2 -> startIDStatusSemplifiedFragment()
                    else -> startMainFragment(0)
                }
                return
            }
            onBackPressed()
        }
    }

    final override fun onDeviceDetached(device: DeviceInfo?, error: ServerError?) {
        if (error != null) {
            LogHelper.error("onDeviceDetached:: ", error.formatMessage(), TAG)
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onDeviceDetached(device, error)
            }
        }
    }

    /**
     * Unlink errors are logged under the detach label; fragments get the callback either way.
     */
    final override fun onDeviceUnlinked(device: DeviceInfo?, error: ServerError?) {
        if (error != null) {
            LogHelper.error("onDeviceDetached:: ", error.formatMessage(), TAG)
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onDeviceUnlinked(device, error)
            }
        }
    }

    /**
     * Visible BaseIdentityFragment instances are cast to IdActivityCallbacks, so each of them must
     * implement it. The search dialog gets the same results when it implements EventRowHolder.
     */
    final override fun onDeviceSearch(error: ErrorInfo?, arrayList: ArrayList<*>?) {
        Logger2.info(
            TAG,
            String.format("onDeviceSearch: {%s} error=%s, items=%s", javaClass.simpleName, error, arrayList)
        )

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is BaseIdentityFragment && fragment.isVisible) {
                (fragment as IdActivityCallbacks).onDeviceSearch(error, arrayList)
            }
        }
        (searchDeviceFragment as? EventRowHolder)?.onDeviceSearch(error, arrayList)
    }

    final override fun onDeviceDriverEdited(error: ServerError?) {
        if (error != null) {
            LogHelper.error("onDeviceDriverEdited:: ", error.formatMessage(), TAG)
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onDeviceDriverEdited(error)
            }
        }
    }

    /**
     * Same error and pendingAction handling as the attach case, followed by a rebuild of the main
     * screen for the current scanMode.
     */
    final override fun onDeviceResourceUpdate(error: ServerError?) {
        Logger2.info(TAG, "onDeviceResourceUpdate: flow=$flow")
        if (error != null) {
            Logger2.error(TAG, "onDeviceResourceUpdate:: " + error.formatMessage())
            ToastUtils.showToast(this, error.formatMessage())
            return
        }

        if (pendingAction == 2) {
            setCurrentPatient(null)
            setCurrentFlow(null)
            pendingAction = 0
        }

        for (fragment in getFragments2()) {
            if (fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onDeviceResourceUpdate(error)
            }
        }
        startModeFragment()
    }

    final override fun onDeviceAcquisitionUpdate(acquisition: TaskDispatcher?, error: ServerError?) {
        if (error != null) {
            LogHelper.error("onDeviceAcquisitionUpdate:: ", error.formatMessage(), TAG)
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onDeviceAcquisitionUpdate(acquisition, error)
            }
        }
    }

    final override fun onDeviceAssignedInfoUpdate(device: DeviceInfo?, error: ServerError?) {
        if (error != null) {
            LogHelper.error("onDeviceAssignedInfoUpdate:: ", error.formatMessage(), TAG)
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onDeviceAssignedInfoUpdate(device, error)
            }
        }
    }

    /**
     * Errors are logged as warnings, and a toast is shown unless the error code is 1101. Fragments
     * get the device and error in either case.
     */
    final override fun onDeviceReceived(device: DeviceInfo?, error: ServerError?) {
        if (error != null) {
            LogHelper.warn("onDeviceReceived:: ", error.formatMessage(), TAG)
            if (error.code != 1101) {
                ToastUtils.showToast(this, error.formatMessage())
            }
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onDeviceReceived(device, error)
            }
        }
    }

    final override fun onUnassignedDeviceInfoUpdate(device: DeviceInfo?, error: ServerError?) {
        if (error != null) {
            LogHelper.error("onUnassignedDeviceInfoUpdate:: ", error.formatMessage(), TAG)
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onUnassignedDeviceInfoUpdate(device, error)
            }
        }
    }

    /**
     * Same rule as onDeviceReceived: code 1101 is logged without a toast, and the callback is
     * forwarded in all cases.
     */
    final override fun onDeviceParamsReceived(device: DeviceInfo?, list: List<*>?, error: ServerError?) {
        if (error != null) {
            LogHelper.warn("onDeviceParamsReceived:: ", error.formatMessage(), TAG)
            if (error.code != 1101) {
                ToastUtils.showToast(this, error.formatMessage())
            }
        }

        for (fragment in getFragments2()) {
            if (fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onDeviceParamsReceived(device, list, error)
            }
        }
    }

    /**
     * As in onDeviceSearch, visible identity fragments are cast to IdActivityCallbacks to receive
     * the locations.
     */
    final override fun onLocationReceived(arrayList: ArrayList<*>?, error: ServerError?) {
        Logger2.info(
            TAG,
            String.format(
                "onLocationReceived: {%s} error=%s, items=%s",
                javaClass.simpleName,
                error,
                arrayList
            )
        )

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is BaseIdentityFragment && fragment.isVisible) {
                (fragment as IdActivityCallbacks).onLocationReceived(arrayList, error)
            }
        }
    }

    /**
     * Filtered lists go to every DomainCallbacks fragment, visible or not.
     */
    final override fun onFilteredList(arrayList: ArrayList<*>?, error: ServerError?) {
        Locale.getDefault()
        Logger2.info(TAG, "onPatientSearchResult: error=$error")

        for (fragment in getFragments2()) {
            if (fragment is DomainCallbacks) {
                fragment.onFilteredList(arrayList, error)
            }
        }
    }

    final override fun onBedPatientSelected(b: BedInfo?, i: PatientData?) {
        reloadDomain()
    }

    /**
     * On success the record becomes the current patient before the fragments are told, so a
     * fragment that reads patient sees the new one. On error the previous patient stays and a
     * toast is shown.
     */
    final override fun onPatientReceived(record: PatientRecord?, error: ErrorInfo?) {
        if (error != null) {
            Logger2.error(TAG, "onPatientReceived:: " + error.formatMessage())
            ToastUtils.showToast(this, error.formatMessage())
        } else {
            setCurrentPatient(record)
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onPatientReceived(record, error)
            }
        }
    }

    /**
     * Save errors are toasted; the fragments are told either way.
     */
    final override fun onPatientPictureSaved(error: ServerError?) {
        if (error != null) {
            Logger2.error(TAG, "onPatientPictureSaved:: " + error.formatMessage())
            ToastUtils.showToast(this, error.formatMessage())
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onPatientPictureSaved(error)
            }
        }
    }

    final override fun onPatientPictureDeleted(error: ServerError?) {
        if (error != null) {
            LogHelper.error("onPatientPictureDeleted:: ", error.formatMessage(), TAG)
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onPatientPictureDeleted(error)
            }
        }
    }

    final override fun onMonitorStart(error: ServerError?) {
        if (error != null) {
            LogHelper.error("onMonitorStart:: ", error.formatMessage(), TAG)
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onMonitorStart(error)
            }
        }
    }

    final override fun onMonitorStop(error: ServerError?) {
        if (error != null) {
            LogHelper.error("onMonitorStop:: ", error.formatMessage(), TAG)
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onMonitorStop(error)
            }
        }
    }

    /**
     * Patient selection, save and result callbacks each just ask for a domain reload and do not
     * read their arguments.
     */
    final override fun onPatientSelected(patientData: PatientData?) {
        reloadDomain()
    }

    final override fun onSaved(error: ServerError?) {
        reloadDomain()
    }

    final override fun onResult(error: ServerError?) {
        reloadDomain()
    }

    final override fun onLoaded(error: ServerError?) {

    }

    final override fun onMessage(str: String?) {
        for (fragment in getFragments2()) {
            if (fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onMessage(str)
            }
        }
    }

    final override fun refresh() {
        Logger2.info(TAG, "onDomainRefresh")

        for (fragment in getFragments2()) {
            if (fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.refresh()
            }
        }
    }

    final override fun onSearchPanelRefresh() {
        for (fragment in getFragments2()) {
            if (fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onSearchPanelRefresh()
            }
        }
    }

    /**
     * The requested method is stored first and then downgraded when NFC is off. Visible fragments
     * get the method actually in effect, not the one requested.
     */
    final override fun onPatientCodeTypeChange(scanMethod: CaptureMethod?) {
        patientCodeType = scanMethod
        if (scanMethod == CaptureMethod.NFC && !DeviceUtils.isNfcEnabled(this)) {
            Logger2.warn(TAG, "onPatientCodeTypeChange: WARN: nfc requested but device does not support it. Switching to barcode")
            patientCodeType = CaptureMethod.BARCODE
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onPatientCodeTypeChange(patientCodeType)
            }
        }
    }

    /**
     * Uses the same 1101 rule as onDeviceParamsReceived before forwarding the devices.
     */
    final override fun onDevicesLoaded(error: ServerError?, list: List<*>?) {
        if (error != null) {
            LogHelper.warn("onDeviceParamsReceived:: ", error.formatMessage(), TAG)
            if (error.code != 1101) {
                ToastUtils.showToast(this, error.formatMessage())
            }
        }

        for (fragment in getFragments2()) {
            if (fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onDevicesLoaded(error, list)
            }
        }
    }

    /**
     * This error callback and the handlers below through onListLoaded do nothing; only the
     * callbacks that toast show errors to the user.
     */
    final override fun onError(error: ServerError?) {

    }

    final override fun onClear() {

    }

    final override fun onComplete() {

    }

    final override fun onRefresh() {

    }

    final override fun onError(str: String?) {

    }

    /**
     * This two-argument message goes to every DomainCallbacks fragment, unlike the one-argument
     * onMessage, which reaches only visible identity fragments.
     */
    final override fun onMessage(str: String?, error: ServerError?) {
        for (fragment in getFragments2()) {
            if (fragment is DomainCallbacks) {
                fragment.onMessage(str, error)
            }
        }
    }

    final override fun onModuleLoaded(bed: BedInfo?) {

    }

    final override fun onListLoaded(list: ArrayList<*>?) {

    }

    /**
     * Each device-list callback below toasts its error and still forwards the list, which may be
     * null, to the visible fragments.
     */
    final override fun onAssignedDevicesByDomainReceived(arrayList: ArrayList<*>?, error: ServerError?) {
        if (error != null) {
            Logger2.error(TAG, "onAssignedDevicesByDomainReceived:: " + error.formatMessage())
            ToastUtils.showToast(this, error.formatMessage())
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onAssignedDevicesByDomainReceived(arrayList, error)
            }
        }
    }

    final override fun onUnassignedDevicesReceived(arrayList: ArrayList<*>?, error: ServerError?) {
        if (error != null) {
            Logger2.error(TAG, "onUnassignedDevicesReceived: " + error.formatMessage())
            ToastUtils.showToast(this, error.formatMessage())
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onUnassignedDevicesReceived(arrayList, error)
            }
        }
    }

    final override fun onAssignedDevicesByIDReceived(b: BedCounter?, error: ServerError?) {
        if (error != null) {
            Logger2.error(TAG, "onAssignedDevicesByIDReceived:: " + error.formatMessage())
            ToastUtils.showToast(this, error.formatMessage())
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onAssignedDevicesByIDReceived(b, error)
            }
        }
    }

    final override fun onAssignedDevicesReceived(arrayList: ArrayList<*>?, error: ServerError?) {
        if (error != null) {
            Logger2.error(TAG, "onAssignedDevicesReceived:: " + error.formatMessage())
            ToastUtils.showToast(this, error.formatMessage())
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onAssignedDevicesReceived(arrayList, error)
            }
        }
    }

    /**
     * Same downgrade-then-forward steps as onPatientCodeTypeChange, applied to the resource
     * method.
     */
    final override fun onResourceCodeTypeChange(scanMethod: CaptureMethod?) {
        resourceCodeType = scanMethod
        if (scanMethod == CaptureMethod.NFC && !DeviceUtils.isNfcEnabled(this)) {
            Logger2.warn(
                TAG,
                "onResourceCodeTypeChange: WARN: nfc requested but device does not support it. Switching to barcode"
            )
            resourceCodeType = CaptureMethod.BARCODE
        }

        for (fragment in getFragments2()) {
            if (fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onResourceCodeTypeChange(resourceCodeType)
            }
        }
    }

    /**
     * Resolved resource codes reach every IdActivityCallbacks fragment, hidden ones included.
     */
    final override fun onResolveResourceCode(str: String?, error: ServerError?) {
        Logger2.info(
            TAG,
            "onResolveResourceCode: error=$error, resource=$str"
        )

        for (fragment in getFragments2()) {
            if (fragment is IdActivityCallbacks) {
                fragment.onResolveResourceCode(str, error)
            }
        }
    }

    /**
     * Resolved patient codes go to DomainCallbacks fragments rather than to IdActivityCallbacks
     * ones.
     */
    final override fun onResolvePatientCode(str: String?, error: ServerError?) {
        Logger2.info(
            TAG,
            "onResolvePatientCode: error=$error, code=$str"
        )

        for (fragment in getFragments2()) {
            if (fragment is DomainCallbacks) {
                fragment.onResolvePatientCode(str, error)
            }
        }
    }

    /**
     * Same downgrade-then-forward steps, applied to the device method.
     */
    final override fun onDeviceCodeTypeChange(scanMethod: CaptureMethod?) {
        deviceCodeType = scanMethod
        if (scanMethod == CaptureMethod.NFC && !DeviceUtils.isNfcEnabled(this)) {
            Logger2.warn(
                TAG,
                "onDeviceCodeTypeChange: WARN: nfc requested but device does not support it. Switching to barcode"
            )
            deviceCodeType = CaptureMethod.BARCODE
        }

        for (fragment in getFragments2()) {
            if (fragment != null && fragment is IdActivityCallbacks && fragment.isVisible) {
                fragment.onDeviceCodeTypeChange(deviceCodeType)
            }
        }
    }

    /**
     * Adds the patient to the given location and bed
     */
    fun addPatient(item: DomainItem?, locationId: String?, bedId: String?) {
        // The item must not be null (!!). Only an item with a patient, while the module is set,
        // leads to a CreatePatientRequest. There the item goes into pin, the bed id into username
        // and the location id into badgeId. A null module returns without a log.
        Logger2.info(TAG, String.format("addPatient: patient=%s location_id=%s bed_id=%s", item, locationId, bedId))
        if (item!!.hasPatient()) {
            val idModule: ModuleBase? = module
            if (idModule != null) {
                val service = idModule.serviceHolder!!.holder as DGMService
                val request = CreatePatientRequest(0)
                request.pin = item
                request.username = bedId
                request.badgeId = locationId
                service.sendMessageAsync(request.build())
            }
            return
        }
        Logger2.warn(TAG, "addPatient: WARN: activity is null!")
    }

    /**
     * On PatientConfirmFragment Result
     */
    fun onPatientIdentityConfirm(result: Boolean) {
        val record = patient
        Logger2.info(
            TAG,
            String.format(
                "onPatientIdentityConfirm: result=%s, flow=%s, patient=%s",
                result,
                flow,
                record
            )
        )
        // On acceptance in DOMAIN or SINGLE identity mode the patient becomes selectedPatient; in
        // FULL mode the earlier selection stays. A null flow also counts as not NONE. So a flow in
        // SINGLE scan mode is cleared and the main screen returns; other modes switch to device
        // scanning.
        if (result) {
            if (patient == null) {
                Logger2.info(
                    TAG,
                    "onPatientIdentityConfirm: WARN: patient id cannot be null!"
                )
            } else {
                if (cacheSettings!!.identityMode == ScanMode.DOMAIN) {
                    selectedPatient = patient!!.item
                } else if (cacheSettings!!.identityMode == ScanMode.SINGLE) {
                    selectedPatient = patient!!.item
                }

                if (flow !== AttachState.NONE) {
                    if (scanMode == ScanMode.SINGLE) {
                        setCurrentFlow(null)
                        startModeFragment()
                    } else {
                        setScanTarget(3)
                        startDeviceConfirmFragment()
                    }
                } else {
                    startModeFragment()
                }
                EventRecorder.recordEvent(AnalyticsCounter(AssociationType.USER_ASSOCIATION))
            }
        } else {
            // On rejection, other modes step back first; every mode then clears the patient and
            // reopens patient confirm for a new scan.
            if (cacheSettings!!.identityMode != ScanMode.SINGLE) {
                onBackPressed()
            }
            setCurrentPatient(null)
            startPatientConfirmFragment()
        }
    }

    /**
     * On Device Association Confirm
     */
    fun onDeviceAssociationConfirm(result: Boolean, `continue`: Boolean, device: DeviceInfo?) {
        Logger2.info(
            TAG, String.format(
                "onDeviceAssociationConfirm: result=%s, continue=%s, flow=%s, device=%s",
                result,
                `continue`,
                flow,
                device
            )
        )
        // Attach path: a patient exists and the device has no patient id. The parameter device
        // must be non-null here. A changed, non-blank resource code is first written into its
        // notes, then AttachByIdRequest is sent and a clinical attach event logged.
        if (result) {
            val code = resourceValue
            if (patient != null && !device!!.hasPatientId()) {
                if (code != null) {
                    var i2 = 0
                    while (i2 < code.length) {
                        val codePoint2 = code.codePointAt(i2)
                        if (!Character.isWhitespace(codePoint2)) {
                            if (resourceValueChanged) {
                                device.notes = resourceValue
                            }
                            break
                        }
                        i2 += Character.charCount(codePoint2)
                    }
                }
                val idModule: ModuleBase = module!!
                val patientId = patient!!.patient.id
                (idModule.serviceHolder!!.holder as DGMService).sendMessageAsync(AttachByIdRequest(patientId, device).toXml())
                DGMClinicalLogHelper.sendClinicalEvent(
                    idModule,
                    DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_ATTACH_DEVICE,
                    "device serial: " + device.getSerial() + ", patient id: " + patientId
                )
            } else {
                // Otherwise only a changed, non-blank resource code is sent, as a link request
                // built from the activity's own device field. The store gets name "@" serial, so
                // "Pump" with serial "A1" gives "Pump@A1". Without a current device, both strings
                // stay "".
                if (code != null) {
                    var i3 = 0
                    while (i3 < code.length) {
                        val codePoint3 = code.codePointAt(i3)
                        if (!Character.isWhitespace(codePoint3)) {
                            if (resourceValueChanged) {
                                val current = this.device
                                val holder = NotchHelper(3)
                                holder.holder = ""
                                holder.store = ""
                                if (current != null) {
                                    holder.timeout = current.flag
                                    holder.holder = code
                                    holder.store = current.getName() + "@" + current.getSerial()
                                }
                                val idModule: ModuleBase = module!!
                                val request = LinkResourceRequest(holder)
                                (idModule.serviceHolder!!.holder as DGMService).sendMessageAsync(request.toXml())
                            }
                            break
                        }
                        i3 += Character.charCount(codePoint3)
                    }
                }
            }
            // Every accepted confirm clears the device and resource state. pendingAction tells the
            // next device update whether to go on (1) or to clear patient and flow (2).
            setCurrentDevice(null)
            resourceValue = null
            resourceValueChanged = false
            pendingAction = if (`continue`) 1 else 2
            return
        }
        // On rejection nothing is sent; the confirm screen is popped and a new one opened for
        // another scan.
        setCurrentDevice(null)
        resourceValue = null
        resourceValueChanged = false
        supportFragmentManager.popBackStack()
        startDeviceConfirmFragment()
    }

    /**
     * On Device Detach Confirm
     */
    fun onDeviceDetachConfirm(result: Boolean, device: DeviceInfo?) {
        val currentFlow = flow
        Logger2.info(
            TAG,
            String.format(
                "onDeviceDetachConfirm: result=%s, continue=%s, flow=%s, device=%s",
                true,
                result,
                currentFlow,
                device
            )
        )
        // The detach request is sent whatever result is; result only picks the pendingAction value
        // below. The module must be bound (!!).
        val idModule: ModuleBase = module!!
        val service = idModule.serviceHolder!!.holder as DGMService
        // "]]>" would close the CDATA section early, so it is split across two sections
        val str =
            "<ID><![CDATA[" + (if (device == null) "" else device.flag.toString().replace("]]>", "]]]]><![CDATA[>")) + "]]></ID>"
        // Wraps the ID body in the mobile message envelope. For example, a device flag of 42 gives
        // a body of <ID><![CDATA[42]]></ID> with command DetachByID_RQ; a null device sends an
        // empty ID.
        val format = String.format(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body>%s</Body></MobileMessage>",
            "IDENTITY", "IdentityManager", "DetachByID_RQ", str
        )
        service.sendMessageAsync(format)
        DGMClinicalLogHelper.sendClinicalEvent(
            idModule,
            DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_DETACH_DEVICE,
            "device serial: " + device?.getSerial()
        )
        setCurrentDevice(null)
        resourceValue = null
        resourceValueChanged = false
        // Read by the next device update callback: 1 keeps the flow, 2 clears patient and flow.
        pendingAction = if (result) 1 else 2
    }

    /**
     * Set current device
     */
    fun setCurrentDevice(current: DeviceInfo?) {
        Logger2.info(TAG, String.format("setCurrentDevice: %s", current))
        device = current
    }

    /**
     * Set Device identification code
     */
    fun setResourceCode(str: String?) {
        // device must be set (!!). When it already has a patient id, a non-blank code counts as
        // changed only if it differs from the notes, null notes read as "". Notes "R12" with "R12"
        // gives false, "R13" gives true. A blank code keeps the previous flag; a device without a
        // patient id always counts as changed.
        if (device!!.hasPatientId()) {
            var i = 0
            while (i < str!!.length) {
                val codePoint = str.codePointAt(i)
                if (!Character.isWhitespace(codePoint)) {
                    val existing = device!!.notes
                    resourceValueChanged = str != (existing ?: "")
                    break
                }
                i += Character.charCount(codePoint)
            }
        } else {
            resourceValueChanged = true
        }
        resourceValue = str
    }

    /**
     * isIdOperationAllowed
     */
    fun isOperationAllowed(operation: String?): Boolean {
        // Checks against this activity's bound service and current module; see
        // isIdOperationAllowed for the rules.
        return isIdOperationAllowed(
            serviceHelper,
            module,
            operation
        )
    }

    /**
     * Show/Hide patients button
     */
    fun showPatientsButton(showManual: Boolean) {
        if (patientsButton == null) return
        if (showManual) patientsButton!!.visibility = View.VISIBLE
        else patientsButton!!.visibility = View.GONE
    }

    /**
     * Show FAB Buttons
     */
    fun showFabButtons() {
        Logger2.info(TAG, "showFabButtons")
        detachButton?.visibility = View.VISIBLE
        assignButton?.visibility = View.VISIBLE
    }

    /**
     * Hide FAB Buttons
     */
    fun hideFabButtons() {
        Logger2.info(TAG, "hideFabButtons")
        detachButton?.visibility = View.GONE
        assignButton?.visibility = View.GONE
    }

    /**
     * Show FAB Detach Buttons
     */
    fun updateDetachButton() {
        if (detachButton == null) return
        // The detach button shows only while no patient is selected.
        if (selectedPatient != null) {
            detachButton!!.visibility = View.GONE
        } else {
            detachButton!!.visibility = View.VISIBLE
        }
    }

    /**
     * Sets current operation flow
     */
    fun setCurrentFlow(current: AttachState?) {
        Logger2.info(TAG, "setCurrentFlow: flow=" + current)
        flow = current
    }

    /**
     * Sets as current patient
     */
    fun setCurrentPatient(record: PatientRecord?) {
        Logger2.info(TAG, "setCurrentPatient: $record")
        patient = record
    }

    /**
     * Sets the step of the identification flow that is shown
     */
    fun setStep(step: Int) {
        Logger2.info(TAG, "setStep: $step")
        currentStep = step
    }

    /**
     * Leaves a scan screen: sets the step and goes back to the screen that opened it
     */
    fun switchFragment(step: Int) {
        Logger2.info(TAG, "switchFragment: $step")
        setStep(step)
        supportFragmentManager.popBackStack()
    }

    /**
     * Same as switchFragment: sets the step and pops the back stack.
     */
    fun addToState(step: Int) = switchFragment(step)

    /**
     * Opens the response dialog, whose loader runs until the server's answer fills it, or closes it
     */
    fun setLoading(loading: Boolean) {
        // showNow commits at once, so the dialog exists when this returns. A second call with true
        // replaces the reference, and only the newest dialog is closed later.
        if (loading) {
            responseDialog = IdResponseDialogFragment()
            responseDialog!!.showNow(supportFragmentManager, TAG)
        } else {
            responseDialog?.dismiss()
            responseDialog = null
        }
    }

    fun clearDialog() {
        connectionHelper.dismissCurrent()
    }

    /**
     * Asks the server once for the assigned devices; the visible fragments get the answer
     */
    fun loadData() {
        // The flag is set before the request, so a failed request is not retried by a later bind.
        initialized = true
        module!!.requestAssignedDevices()
    }

    fun prepareDeviceScan() {
        // Target 3 makes getCodeType return the resource method while the device confirm screen is
        // open.
        setScanTarget(3)
    }

    /**
     * Shows the barcode title unless a device is being attached or detached
     */
    fun updateTitle() {
        val currentFlow = flow
        if (currentFlow != AttachState.ATTACHING && currentFlow != AttachState.DETACHING) setActionBarTitle(getString(R.string.ID_BARCODE))
    }

    /**
     * Sets the scan target
     */
    fun setScanTarget(target: Int) {
        Logger2.info(TAG, "setScanTarget: " + LogHelper.scanTargetName(target))
        scanTargetType = target
    }

    /**
     * Selects a patient from the domain list
     */
    final override fun selectPatient(item: DomainItem?) {
        // A null item is only logged. Otherwise a new record becomes the current patient, the
        // search dialog closes and patient confirm opens.
        Logger2.info(TAG, String.format("selectPatient: item=%s", item))
        if (item == null) {
            Logger2.warn(TAG, "selectPatient: WARN! invali domain item!")
        } else {
            setCurrentPatient(PatientRecord(item))
            patientSearchFragment?.dismiss()
            patientSearchFragment = null
            startPatientConfirmFragment()
        }
    }

    /**
     * Reload current domain
     */
    fun reloadDomain() {
        Logger2.info(TAG, "onReloadDomain")
        // Runs the reload through runOnUiThread, so service callbacks on other threads can call
        // this; on the UI thread it runs at once.
        runOnUiThread(UiRunnable(22, this))
    }

    /**
     * Returns from the device search to the device confirm screen.
     */
    fun resetSearchDevice() {
        startDeviceConfirmFragment()
    }

    /**
     * Returns from the patient search to the patient confirm screen.
     */
    fun resetSearchPatient() {
        startPatientConfirmFragment()
    }

    /**
     * Takes the domain module's selected item again as the selected patient.
     */
    fun refreshPatientSelection() {
        val domainModule = module
        if (domainModule != null && domainModule.hasSelectedItem()) {
            selectedPatient = domainModule.selectedItem!!.item
        }
    }

    /**
     * Closes the confirm screens before another identity screen replaces them
     */
    fun resetFragments() {
        patientConfirmFragment?.dismiss()
        patientConfirmFragment = null
        deviceConfirmFragment?.dismiss()
        deviceConfirmFragment = null
    }

    fun dismissDeviceConfirm() {
        deviceConfirmFragment?.dismiss()
        deviceConfirmFragment = null
        // Only the device confirm is dismissed; the patient confirm reference is dropped without a
        // dismiss, and the resource state is reset.
        patientConfirmFragment = null
        resourceValue = null
        resourceValueChanged = false
    }

    fun closeDeviceOperation(stopMonitoring: Boolean) {
        deviceOperationFragment?.dismiss()
        deviceOperationFragment = null
        // Device confirm is reopened before the optional loader. show() commits later, unlike the
        // showNow in setLoading.
        startDeviceConfirmFragment()
        if (stopMonitoring) {
            responseDialog = IdResponseDialogFragment()
            responseDialog!!.show(this.supportFragmentManager, TAG)
        }
    }

    /**
     * For example, target 1 gives patientCodeType, 3 gives resourceCodeType, and 2 or 4 give
     * deviceCodeType.
     */
    fun getCodeType(target: Int) = when (target) {
        1 -> patientCodeType
        3 -> resourceCodeType
        else -> deviceCodeType
    }

    /**
     * Closes every open identity dialog and ends any flow: patient, device, resource code and flow
     * are cleared and the target goes back to 1. All three main-screen starts that call it end a
     * running flow.
     */
    fun resetState() {
        if (patientConfirmFragment != null) {
            patientConfirmFragment!!.dismiss()
        }
        patientConfirmFragment = null
        dismissDeviceConfirm()
        if (patientSearchFragment != null) {
            patientSearchFragment!!.dismiss()
        }
        patientSearchFragment = null
        if (serviceFragment != null) {
            serviceFragment!!.dismiss()
        }
        serviceFragment = null
        if (confirmFragment != null) {
            confirmFragment!!.dismiss()
        }
        confirmFragment = null
        setCurrentPatient(null)
        setCurrentDevice(null)
        resourceValue = null
        resourceValueChanged = false
        setCurrentFlow(null)
        setScanTarget(1)
    }

    /**
     * Old list and device-list fragments are removed first. A commit after state is saved throws
     * IllegalStateException, so each transaction is retried with commitAllowingStateLoss.
     */
    fun startMainDomainModeFragment() {
        Log.i(TAG, "startMainDomainModeFragment")
        resetState()
        val supportFragmentManager = supportFragmentManager
        if (patientsFragment != null) {
            try {
                supportFragmentManager.beginTransaction().remove(patientsFragment!!).commit()
            } catch (e2: IllegalStateException) {
                supportFragmentManager.beginTransaction().remove(patientsFragment!!).commitAllowingStateLoss()
                Logger2.info(TAG, "State loss removing my patients fragment!")
            }

            patientsFragment = null
        }
        if (simplifiedStatusFragment != null) {
            try {
                supportFragmentManager.beginTransaction().remove(simplifiedStatusFragment!!).commit()
            } catch (e3: IllegalStateException) {
                supportFragmentManager.beginTransaction().remove(simplifiedStatusFragment!!).commitAllowingStateLoss()
                Logger2.info(TAG, "State loss removing my patients fragment!")
            }

            simplifiedStatusFragment = null
        }

        Logger2.info(TAG, "startMainDomainModeFragment")
        // With no selected patient the patient list replaces the content on the back stack; with a
        // selection the device list for that patient opens instead.
        if (selectedPatient == null) {
            Logger2.info(TAG, "startPatientsFragment")
            val supportFragmentManager2 = getSupportFragmentManager()
            val patientsListFragment = PatientsListFragment()
            try {
                supportFragmentManager2.beginTransaction()
                        .replace(R.id.id_activity_content, patientsListFragment, "IDPatients")
                        .addToBackStack(null)
                        .commit()
            } catch (e4: IllegalStateException) {
                supportFragmentManager2.beginTransaction()
                    .replace(R.id.id_activity_content, patientsListFragment, "IDPatients")
                    .addToBackStack(null)
                    .commitAllowingStateLoss()
                Logger2.warn(
                    TAG,
                    "startPatientsFragment: WARN: Main fragment my patients: state loss!"
                )
            }

            showFabButtons()
            updateDetachButton()
            showPatientsButton(false)
            patientsFragment = patientsListFragment
        } else {
            startIDStatusSemplifiedFragment()
        }
    }

    /**
     * Starts the single patient mode
     */
    fun startMainSinglePatientFragment() {
        Log.i(TAG, "startMainSinglePatientFragment")
        Logger2.info(TAG, "startMainSinglePatientFragment")

        showPatientsButton(false)

        val item = selectedPatient
        // With no patient and no flow, an attach flow starts with target 2 and patient confirm.
        // With a patient and no flow, the device list opens. A running flow leaves the screen as
        // it is.
        if (item == null && flow == null) {
            setScanTarget(2)
            setCurrentFlow(AttachState.ATTACHING)
            startPatientConfirmFragment()
            return
        }
        if (item != null && flow == null) {
            setCurrentPatient(PatientRecord(item))
            resetState()
            if (simplifiedStatusFragment != null) {
                try {
                    supportFragmentManager.beginTransaction().remove(simplifiedStatusFragment!!).commit()
                } catch (e2: IllegalStateException) {
                    supportFragmentManager.beginTransaction().remove(simplifiedStatusFragment!!).commitAllowingStateLoss()
                    Logger2.info(TAG, "State loss removing my patients fragment!")
                }

                simplifiedStatusFragment = null
            }
            startIDStatusSemplifiedFragment()
        }
    }

    /**
     * A null scanMode falls through to the FULL screen, the same as FULL itself.
     */
    fun startModeFragment() {
        when (scanMode) {
            ScanMode.FULL -> {
                startMainFragment(0)
                return
            }
            ScanMode.DOMAIN -> {
                startMainDomainModeFragment()
                return
            }
            ScanMode.SINGLE -> {
                startMainSinglePatientFragment()
                return
            }
            else -> {
                startMainFragment(0)
                return
            }
        }
    }

    fun startMainFragment(tab: Int) {
        var tab = tab
        val isAttachingOrDetaching =
            flow === AttachState.ATTACHING || flow === AttachState.DETACHING
        val isEligible = selectedPatient != null
        // An attach or detach flow with a selected patient forces tab 1. For example,
        // startMainFragment(0) while ATTACHING with a patient opens tab 1.
        if (isAttachingOrDetaching && isEligible) tab = 1
        Log.i(TAG, String.format("startMainFragment: %d", tab))
        Logger2.info(
            TAG,
            String.format(Locale.getDefault(), "startMainFragment: tab=%d", tab)
        )
        // Must run before resetState, which clears patient; otherwise a patient chosen during the
        // flow would be lost.
        if (selectedPatient == null && patient != null) selectedPatient = patient!!.item
        resetState()
        if (statusFragment != null) {
            try {
                supportFragmentManager.beginTransaction().remove(statusFragment!!).commit()
            } catch (e2: IllegalStateException) {
                supportFragmentManager.beginTransaction().remove(statusFragment!!).commitAllowingStateLoss()
                Logger2.info(TAG, "State loss removing my patients fragment!")
            }

            statusFragment = null
        }
        Log.i(
            TAG,
            String.format("startIDStatusFragment: %d", tab)
        )
        val dataPoint = DataPoint()
        val supportFragmentManager = supportFragmentManager
        // The selected patient goes to the new status screen and sets the bed filter (only when it
        // has a bed) and the patient filter.
        if (selectedPatient != null) {
            dataPoint.patient = selectedPatient
            if (bottomNavController != null) {
                if (selectedPatient!!.hasBed()) {
                    bottomNavController!!.setBedFilter(selectedPatient!!.getBedName())
                }
                bottomNavController!!.setPatientFilter(selectedPatient!!.getPatientId())
            }
        }
        dataPoint.initialTab = tab
        try {
            supportFragmentManager.beginTransaction()
                .replace(R.id.id_activity_content, dataPoint, "IDStatusFragment")
                .addToBackStack(null)
                .commit()
        } catch (e4: IllegalStateException) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.id_activity_content, dataPoint, "IDStatusFragment")
                .addToBackStack(null)
                .commitAllowingStateLoss()
            Logger2.warn(TAG, "startIDStatusFragment: WARN: fragment Pages: state loss!")
        }

        showFabButtons()
        updateDetachButton()
        showPatientsButton(false)
        statusFragment = dataPoint
    }

    /**
     * Starts the simplified status Tab Fragment
     */
    fun startIDStatusSemplifiedFragment() {
        Logger2.info(TAG, "startIDStatusSemplifiedFragment")
        val statusTabFragment = DeviceListFragment()
        val supportFragmentManager = supportFragmentManager
        // The patient is passed to the device list only when there is a selected patient and no
        // current record. When only a record exists, its item becomes selectedPatient instead.
        // Unlike the other main screens, resetState is not called.
        if (selectedPatient != null && patient == null) statusTabFragment.patient =
            selectedPatient else if (selectedPatient == null && patient != null) selectedPatient = patient!!.item
        if (selectedPatient != null && bottomNavController != null) {
            if (selectedPatient!!.hasBed()) {
                bottomNavController!!.setBedFilter(selectedPatient!!.getBedName())
            }
            bottomNavController!!.setPatientFilter(selectedPatient!!.getPatientId())
        }
        try {
            supportFragmentManager.beginTransaction()
                .replace(R.id.id_activity_content, statusTabFragment, "IDStatusSemplifiedFragment")
                .addToBackStack(null)
                .commit()
        } catch (e2: IllegalStateException) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.id_activity_content, statusTabFragment, "IDStatusSemplifiedFragment")
                .addToBackStack(null)
                .commitAllowingStateLoss()
            Logger2.warn(
                TAG,
                "startIDStatusSemplifiedFragment: WARN: fragment Pages: state loss!"
            )
        }

        showFabButtons()
        updateDetachButton()
        showPatientsButton(false)
        simplifiedStatusFragment = statusTabFragment
    }

    /**
     * Start PatientConfirm Fragment
     */
    fun startPatientConfirmFragment() {
        Logger2.debug(TAG, "startPatientConfirmFragment")
        // Action buttons are hidden while a confirm screen is shown; the main screens show them
        // again.
        this.hideFabButtons()
        val supportFragmentManager = supportFragmentManager
        Logger2.info(
            TAG, String.format(
                Locale.getDefault(),
                "startPatientConfirmFragment: stackEntryCount=%d",
                supportFragmentManager.backStackEntryCount
            )
        )
        val confirmFragment = PatientIdentityFragment()
        try {
            supportFragmentManager.beginTransaction()
                .replace(R.id.id_activity_content, confirmFragment, "IDPatientConfirmFragment")
                .addToBackStack(null)
                .commit()
        } catch (illegalStateException: IllegalStateException) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.id_activity_content, confirmFragment, "IDPatientConfirmFragment")
                .addToBackStack(null)
                .commitAllowingStateLoss()
        }

        patientConfirmFragment = confirmFragment
    }

    /**
     * Start DeviceConfirm Fragment
     */
    fun startDeviceConfirmFragment() {
        Logger2.debug(TAG, "startDeviceConfirmFragment")
        hideFabButtons()
        // Sets target 3 before the screen opens; the screen follows the theme setting for its
        // minimal UI and gets the patient only while attaching.
        prepareDeviceScan()
        val a = supportFragmentManager
        val deviceIdentityFragmentDialog = DeviceIdentityFragment()
        deviceIdentityFragmentDialog.minimalUi = QuareriaSettings.getInstance(applicationContext).duhTheme
        if (flow === AttachState.ATTACHING) {
            deviceIdentityFragmentDialog.deviceSelection = patient
        }
        try {
            a.beginTransaction()
                    .replace(R.id.id_activity_content, deviceIdentityFragmentDialog, "IDDeviceConfirmFragment")
                    .addToBackStack(null)
                    .commit()
        } catch (illegalStateException: IllegalStateException) {
            a.beginTransaction()
                    .replace(R.id.id_activity_content, deviceIdentityFragmentDialog, "IDDeviceConfirmFragment")
                    .addToBackStack(null)
                    .commitAllowingStateLoss()
        }
        deviceConfirmFragment = deviceIdentityFragmentDialog
    }

    companion object {
        const val INITIAL_STATE = 0
        private const val TAG = "IDActivity"

        /**
         * Is Operation allowed
         */
        @JvmStatic
        fun isIdOperationAllowed(
            service: ServiceBindingHelper,
            module: ModuleBase?,
            operation: String?
        ): Boolean {
            // Returns true only with a bound service and a valid session, and then either when no
            // permission module exists or when it holds a permission for this module and
            // operation. Every other case returns false. module is used with !! once a permission
            // module exists.
            if (service.serviceBound && service.service != null) {
                val userModule: UserModule? = service.getUserModule()
                if (userModule != null && userModule.isStartTimePending) {
                    val permissionModule =
                        service.service.moduleRegistry!!.getPermissionModule() as PermissionModule?
                    if (permissionModule == null) {
                        Logger2.info(TAG, "isIDOperationAllowed: Permission module doesn't exist")
                        return true
                    }
                    if (permissionModule.getModulePermission(module!!.identifier, operation) != null) {
                        return true
                    }
                }
            }
            return false
        }
    }

}
