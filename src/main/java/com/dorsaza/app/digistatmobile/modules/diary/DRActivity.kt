/*
 * Hosts the diary screens of one module, relays the module's web API results to its fragments and
 * starts the diary's note, edit and media requests. The note, phrase, template, config, snapshot
 * and metadata callbacks log the outcome and post a result runnable to the main looper. Broadcast
 * events go only to fragments that are visible and of the matching type. The setup order is:
 * onCreate reads the launch intent into pendingRequest or moduleCommand, and onServiceBound
 * fetches the module, rebuilds the bottom navigation, uploads queued media and opens either the
 * patient list or one patient's notes. onPause clears drModule, so request methods log and return,
 * and new media uploads are queued until the next bind.
 */
package com.dorsaza.app.digistatmobile.modules.diary

import app.chart.DispatchListener
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager
import androidx.savedstate.SavedStateHelpers
import core.BedInfo
import app.vitals.datasets.DelegatingCallback
import app.vitals.datasets.CallbackRouter
import app.vitals.datasets.DelegatingCallback as SignatureListener
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.module.DGMBaseModuleActivity
import app.diary.model2.DiaryTag as DRTag
import com.dorsaza.app.digistatmobile.modules.diary.utils.attachment.AttachmentActivity
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryCategoryPhraseDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryConfigDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetadataDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteHistoryDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySnapshotDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySubjectPhraseDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryTemplateDTO
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule
import com.dorsaza.app.digistatmobile.modules.fennelia.fragment.DGMBottomNavBar
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity
import com.dorsaza.commonlib.exception.CodedError
import com.dorsaza.commonlib.exception.UMSError
import com.dorsaza.commonlib.network.http.HttpClient
import com.dorsaza.commonlib.network.http.ResponseCallback
import com.dorsaza.commonlib.ui.UMSBarView
import app.device.DeviceUtils
import app.diary.dialogs.AudioPlayerDialog
import app.diary.dialogs.DateFilterDialog as NoteSignatureDialog
import dialogs.TagSelectionDialog
import diaryapi.MediaResponseHandler
import app.diary.NoteRequestCallback
import app.diary.DiaryDispatcher
import app.callbacks.StreamCallback
import app.callbacks.ObjectCallback
import app.diary.ui.BaseDomainFragment
import app.diary.ui.DiaryFragment
import app.diary.ui.DiaryNoteEditorFragment
import app.diary.ui.DiaryNoteFragment
import app.diary.ui.DomainItemsFragment
import app.diary.ui.DiaryNoteFragment2 as NoteEditFragment
import app.diary.ui.PatientNotesFragment
import app.diary.ui.PhotoViewerFragment
import okhttp3.Request
import okhttp3.RequestBody
import app.diary2.DiaryNoteCallback
import app.diary2.DismissClearer
import app.diary2.DiaryFragmentNotifier as NoteResultRunnable
import app.diary2.DiaryTextNotifier as PhraseResultRunnable
import app.archive.Logger2
import app.collections.ViewUtils as ErrorLogger
import app.validation2.mapDiarySubject
import app.modules2.KeyValuePair
import app.modules2.ModuleEventListener
import app.motion.MotionUtils
import app.common.CallbackHandler
import app.backpress.ActivityBackHandler
import app.backpress.BottomNavMenuController
import app.diary.model2.AudioItem
import app.diary.model2.DiaryFilters
import app.diary.model2.DiaryMedia
import app.diary.model2.DiaryNote
import app.diary.model2.FileItem
import app.chart.data.ChartData
import app.ui.listeners.DiaryPermissions
import app.ui.listeners.KeyboardVisibilityObserver
import app.diary.settings.DiaryPreferences
import app.error.ErrorInfo
import sessionactions.LogoutAction
import settings.QuareriaSettings
import app.dialog.ResultCallback as TagSelectionListener
import app.lifecycle.ActivityLifecycleTracker
import app.analytics.recorder.EventRecorder
import utils.FileTypeResolver
import uiutils.ToastUtils
import java.io.File

/**
 * An attachment-capable activity that also implements DiaryNoteCallback, so the module's API
 * listener can deliver its results straight to it. Most state here lives only between a service
 * bind and the next pause.
 */
class DRActivity : AttachmentActivity(), DiaryNoteCallback {

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    val logTag4 = "DRActivity"

    /**
     * Assigned in onServiceBound from the module registry and set to null in onPause. Every
     * request method reads it into a local first and returns with a warning when it is null.
     */
    var drModule: DRModule? = null
    /**
     * Created and loaded in onCreate from the base context, before any service is bound.
     */
    lateinit var drPreferences: DiaryPreferences
    var permissionChecker: DiaryPermissions? = null
    /**
     * Holds the "ModuleCommand" intent extra, and is null when that extra is absent.
     * onServiceBound treats null or empty as "show the patient list", "-1" as "finish", and any
     * other value as a patient code to open. Each branch that handles a command resets it to "",
     * so a later bind falls back to the patient list.
     */
    var moduleCommand: String? = ""
    /**
     * Patient or bed request parsed from the launch intent. While it is non-null the ModuleName
     * and ModuleCommand extras are not read. onServiceBound consumes it once and sets it to null
     * whether or not a patient matched.
     */
    var pendingRequest: KeyValuePair? = null
    /**
     * Maps patientID to (media uuid to media) for uploads requested while drModule was null. Every
     * read and write happens inside synchronized(pendingMediaUploads). A second upload with the
     * same uuid for the same patient replaces the earlier one.
     */
    val pendingMediaUploads = HashMap<String?, HashMap<String?, DiaryMedia>>()
    val fileHelper: DiaryFilters = DiaryFilters()
    /**
     * Patient list fragment last opened by onServiceBound. startPatientsFragment removes this
     * instance and clears the back stack before it adds a new one.
     */
    var myPatientsFragment: DomainItemsFragment? = null
    @JvmField
    var activeDialog: Dialog? = null
    lateinit var navView: DGMBottomNavBar
    var navigationBar: BottomNavMenuController? = null
    /**
     * Assigned in onServiceBound or onReconnecting just before a BottomNavMenuController is built
     * from it.
     */
    lateinit var navigationBarConfig: CallbackHandler
    /**
     * Created and registered in onCreate. dispatchBackPress switches it off for one dispatch.
     */
    lateinit var backCallback: ActivityBackHandler
    /**
     * One-shot receiver for the next onGetDeleteReasons result. It is set back to null after it
     * receives that result.
     */
    var deleteReasonsListener: CallbackRouter? = null

    /**
     * Logs a warning on error and info otherwise, then posts the result. Posting to the main
     * looper runs the runnable on the UI thread whatever thread delivered the callback. The
     * NoteResultRunnable codes 0 to 3 go to add, edit, delete and relevance, each code used once.
     */
    override fun onNoteAdded(patientID: String?, dto: DiaryNoteDTO?, error: CodedError?) {
        if (error != null) {
            SavedStateHelpers.logWarn("onAddPatientNote: WARN! error=%s", 1, logTag4, arrayOf<Any?>(error))
        } else {
            SavedStateHelpers.logInfo("onAddPatientNote: diaryNote: %s", 1, logTag4, arrayOf<Any?>(dto))
        }
        Handler(Looper.getMainLooper()).post(NoteResultRunnable(this, patientID, dto, error, 0))
    }

    /**
     * Uses PhraseResultRunnable code 0. onNoteDiscarded uses code 1 for the same runnable type.
     */
    override fun onNoteCancelled(patientID: String?, phraseID: String?, error: CodedError?) {
        if (error != null) {
            SavedStateHelpers.logWarn("onDeletePhraseSubject: WARN! error=%s", 1, logTag4, arrayOf<Any?>(error))
        } else {
            SavedStateHelpers.logInfo("onDeletePhraseSubject: phraseID: %s", 1, logTag4, arrayOf<Any?>(phraseID))
        }
        Handler(Looper.getMainLooper()).post(PhraseResultRunnable(this, patientID, phraseID, error, 0))
    }

    override fun onSubjectPhrasesLoaded(patientID: String?, dto: DiarySubjectPhraseDTO?, error: CodedError?) {
        if (error != null) {
            SavedStateHelpers.logWarn("onAddPhraseForSubject: WARN! error=%s", 1, logTag4, arrayOf<Any?>(error))
        } else {
            SavedStateHelpers.logInfo("onAddPhraseForSubject: template: %s", 1, logTag4, arrayOf<Any?>(dto))
        }
        // The DiaryResultRunnable callbacks here use 7–11 and the DiaryNoteResultRunnable callbacks use 3–5. Each value
        // is used by exactly one callback.
        Handler(Looper.getMainLooper()).post(androidx.work.impl.DiaryResultRunnable(this, patientID, dto, error, 9))
    }

    override fun onCategoryPhrasesLoaded(patientID: String?, dto: DiaryCategoryPhraseDTO?, error: CodedError?) {
        if (error != null) {
            SavedStateHelpers.logWarn("onAddPhraseForCategory: WARN! error=%s", 1, logTag4, arrayOf<Any?>(error))
        } else {
            SavedStateHelpers.logInfo("onAddPhraseForCategory: template: %s", 1, logTag4, arrayOf<Any?>(dto))
        }
        Handler(Looper.getMainLooper()).post(androidx.work.impl.DiaryResultRunnable(this, patientID, dto, error, 8))
    }

    override fun onNoteEdited(patientID: String?, dto: DiaryNoteDTO?, error: CodedError?) {
        if (error != null) {
            SavedStateHelpers.logWarn("onEditPatientNote: WARN! error=%s", 1, logTag4, arrayOf<Any?>(error))
        } else {
            SavedStateHelpers.logInfo("onEditPatientNote: diaryNote: %s", 1, logTag4, arrayOf<Any?>(dto))
        }
        Handler(Looper.getMainLooper()).post(NoteResultRunnable(this, patientID, dto, error, 1))
    }

    override fun onNoteDeleted(patientID: String?, dto: DiaryNoteDTO?, error: CodedError?) {
        if (error != null) {
            SavedStateHelpers.logWarn("onDeletePatientNote: WARN! error=%s", 1, logTag4, arrayOf<Any?>(error))
        } else {
            SavedStateHelpers.logInfo("onDeletePatientNote: diaryNote: %s", 1, logTag4, arrayOf<Any?>(dto))
        }
        Handler(Looper.getMainLooper()).post(NoteResultRunnable(this, patientID, dto, error, 2))
    }

    override fun onNoteHistoryLoaded(patientID: String?, noteID: String?, dto: DiaryNoteHistoryDTO?, error: CodedError?) {
        if (error != null) {
            SavedStateHelpers.logWarn("onPatientNoteHistory: WARN! error=%s", 1, logTag4, arrayOf<Any?>(error))
        } else {
            SavedStateHelpers.logInfo("onPatientNoteHistory: noteHistory: %s", 1, logTag4, arrayOf<Any?>(dto))
        }
        Handler(Looper.getMainLooper()).post(androidx.work.DiaryNoteResultRunnable(this, patientID, noteID, dto, error, 4))
    }

    override fun onNoteDiscarded(patientID: String?, phraseID: String?, error: CodedError?) {
        if (error != null) {
            SavedStateHelpers.logWarn("onDeletePhraseCategory: WARN! error=%s", 1, logTag4, arrayOf<Any?>(error))
        } else {
            SavedStateHelpers.logInfo("onDeletePhraseCategory: phraseID: %s", 1, logTag4, arrayOf<Any?>(phraseID))
        }
        Handler(Looper.getMainLooper()).post(PhraseResultRunnable(this, patientID, phraseID, error, 1))
    }

    /**
     * Forwards the bed update to visible fragments that implement DiaryNoteCallback and casts each
     * one to ModuleEventListener for the call. A null bed is logged as "null".
     */
    override fun onModuleLoaded(bedInfo: BedInfo?) {
        val message = String.format("onBedInfoUpdate: bed=%s", bedInfo)
        Logger2.verbose(logTag4, message)
        for (fragment in fragments2) {
            if (fragment != null && fragment is DiaryNoteCallback && fragment.isVisible) {
                (fragment as ModuleEventListener).onModuleLoaded(bedInfo)
            }
        }
    }

    /**
     * Delivers the delete reasons to the waiting listener: onSuccess with the list when error is
     * null, onError otherwise. With no listener, it only logs the names of visible DiaryFragments
     * and returns.
     */
    fun onGetDeleteReasons(reasons: ArrayList<Any?>?, error: CodedError?) {
        val message = String.format("onGetDeleteReasons: listener=%s, error=%s", deleteReasonsListener, error)
        Logger2.verbose(logTag4, message)
        val listener = deleteReasonsListener
        if (listener == null) {
            for (fragment in fragments2) {
                if (fragment != null && fragment is DiaryFragment) {
                    if (fragment.isVisible) {
                        val text = String.format("onGetDeleteReasons {%s}", fragment.javaClass.simpleName)
                        Logger2.verbose(fragment.logTag, text)
                    }
                }
            }
            return
        }
        if (error == null) {
            listener.onSuccess(reasons)
        } else {
            listener.onError(error)
        }
        // Clearing the listener makes it fire once. A second result that arrives without a new
        // listener takes the log-only branch above.
        deleteReasonsListener = null
    }

    /**
     * Relays the domain refresh to visible DiaryNoteCallback fragments, with the same filter and
     * cast as onModuleLoaded.
     */
    override fun onComplete() {
        Logger2.verbose(logTag4, "onDomainRefresh")
        for (fragment in fragments2) {
            if (fragment != null && fragment is DiaryNoteCallback && fragment.isVisible) {
                (fragment as ModuleEventListener).onComplete()
            }
        }
    }

    /**
     * The base class handles the status first, then each visible DiaryFragment receives it through
     * onLoadingChanged.
     */
    override fun onAnonymizeStatusChange(status: Boolean) {
        super.onAnonymizeStatusChange(status)
        for (fragment in fragments2) {
            if (fragment != null && fragment is DiaryFragment) {
                if (fragment.isVisible) {
                    fragment.onLoadingChanged(status)
                }
            }
        }
    }

    override fun onError(strPatientID: String) {
        val message = String.format("onPatientEdited: patientID=%s", strPatientID)
        Logger2.verbose(logTag4, message)
        for (fragment in fragments2) {
            if (fragment != null && fragment is DiaryNoteCallback && fragment.isVisible) {
                (fragment as ModuleEventListener).onError(strPatientID)
            }
        }
    }

    override fun onLogout(errorInfo: ErrorInfo?) {
        super.onLogout(errorInfo)
        Logger2.verbose(logTag4, "onLogout")
        // A null drModule, as after onPause, counts as not enabled. When the module is enabled, the
        // confirmation dialog is shown and the fragment loop below is skipped.
        if (drModule?.enabled == true) {
            connectionHelper.showConfirmation(getString(2131951906), LogoutAction(29, this))
            return
        }
        for (fragment in fragments2) {
            if (fragment != null && fragment is DiaryFragment) {
                fragment.isVisible
            }
        }
    }

    override fun onTemplateLoaded(patientID: String?, dto: DiaryTemplateDTO?, error: CodedError?) {
        if (error != null) {
            SavedStateHelpers.logWarn("onCreateTemplateForSubject: WARN! error=%s", 1, logTag4, arrayOf<Any?>(error))
        } else {
            SavedStateHelpers.logInfo("onCreateTemplateForSubject: template: %s", 1, logTag4, arrayOf<Any?>(dto))
        }
        Handler(Looper.getMainLooper()).post(androidx.work.impl.DiaryResultRunnable(this, patientID, dto, error, 11))
    }

    /**
     * Does nothing until onServiceBound has set drModule. Otherwise it rebuilds the bottom
     * navigation from the module's own navigation configuration.
     */
    override fun onReconnecting() {
        val module = drModule ?: return
        navigationBarConfig = module.loadNavigationConfiguration()
        // The old controller's popup is dismissed and its menu cleared before a new controller is
        // built on the same navView.
        if (navigationBar != null) {
            navigationBar!!.dismissPopupMenu()
            navigationBar!!.clearMenu()
        }
        navigationBar = BottomNavMenuController(this, 2131297446, navView, serviceHelper, navigationBarConfig)
            .buildMenu()
        // Only a non-blank command becomes the bed filter. For example, "" or "  " leaves the new
        // controller's filter untouched.
        if (moduleCommand != null) {
            if (!moduleCommand!!.isBlank()) {
                navigationBar?.bedFilter = moduleCommand!!
            }
        }
    }

    override fun onMetadataLoaded(patientID: String, snapshotID: String?, dto: DiaryMetadataDTO?, error: CodedError?) {
        if (error != null) {
            SavedStateHelpers.logWarn("onGetPatientDiarySnapshot: WARN! error=%s", 1, logTag4, arrayOf<Any?>(error))
        } else {
            SavedStateHelpers.logInfo("onGetPatientDiarySnapshot: diarySnapshot: %s", 1, logTag4, arrayOf<Any?>(dto))
        }
        Handler(Looper.getMainLooper()).post(androidx.work.DiaryNoteResultRunnable(this, patientID, snapshotID, dto, error, 5))
    }

    /**
     * Unlike the other result callbacks, this one logs at verbose level whether or not there is an
     * error. It then posts DiaryResultRunnable code 7.
     */
    override fun onConfigLoaded(patientID: String?, dto: DiaryConfigDTO?, error: CodedError?) {
        val message = String.format("onGetPatientCategoriesAndTags: diaryConfig: %s", dto)
        Logger2.verbose(logTag4, message)
        Handler(Looper.getMainLooper()).post(androidx.work.impl.DiaryResultRunnable(this, patientID, dto, error, 7))
    }

    override fun onMetadataSaved(patientID: String, dto: DiaryMetadataDTO?, error: CodedError?) {
        if (error != null) {
            SavedStateHelpers.logWarn("onCreatePatientDiarySnapshot: WARN! error=%s", 1, logTag4, arrayOf<Any?>(error))
        } else {
            SavedStateHelpers.logDebug("onCreatePatientDiarySnapshot: diaryMetadata: %s", 1, logTag4, arrayOf<Any?>(dto))
        }
        Handler(Looper.getMainLooper()).post(androidx.work.impl.DiaryResultRunnable(this, patientID, dto, error, 10))
    }

    /**
     * Calls refresh on every visible fragment that implements DiaryNoteCallback.
     */
    override fun refresh() {
        Logger2.verbose(logTag4, "onMyPatientModeChange")
        for (fragment in fragments2) {
            if (fragment != null && fragment is DiaryNoteCallback && fragment.isVisible) {
                (fragment as DiaryNoteCallback).refresh()
            }
        }
    }

    /**
     * Passes the full-size media download result to visible DiaryFragments.
     */
    fun onMediaDownloaded(patientID: String?, mediaID: String, error: UMSError?) {
        for (fragment in fragments2) {
            if (fragment != null && fragment is DiaryFragment) {
                if (fragment.isVisible) {
                    fragment.onPatientNoteMediaDownloaded(patientID, mediaID, error)
                }
            }
        }
    }

    /**
     * Passes the result to visible DiaryFragments through their thumbnail-download handler.
     */
    fun onMediaDeleted(patientID: String?, mediaID: String?, error: UMSError?) {
        for (fragment in fragments2) {
            if (fragment != null && fragment is DiaryFragment) {
                if (fragment.isVisible) {
                    fragment.onPatientNoteMediaThumbDownloaded(patientID, mediaID, error)
                }
            }
        }
    }

    override fun onWebApiConfigurationCompleted() {
        super.onWebApiConfigurationCompleted()
        for (fragment in fragments2) {
            if (fragment != null && fragment is DiaryFragment) {
                if (fragment.isVisible) {
                    fragment.onWebApiConfigured()
                }
            }
        }
    }

    /**
     * While the session is anonymized, the fragment data refresh is skipped and only the base
     * class reacts.
     */
    override fun onPatientFormatChange() {
        super.onPatientFormatChange()
        for (fragment in fragments2) {
            if (fragment != null && fragment is DiaryFragment) {
                if (fragment.isVisible && !anonymized) {
                    fragment.onDataRefresh()
                }
            }
        }
    }

    /**
     * Clears the navigation menu, then shows a message whose action is the same LogoutAction used
     * by onLogout.
     */
    override fun onDisconnected(user: ErrorInfo?) {
        super.onDisconnected(user)
        if (navigationBar != null) {
            navigationBar!!.clearMenu()
        }
        connectionHelper.showMessage(getString(2131952360), LogoutAction(29, this))
    }

    /**
     * All four conditions must hold: the service is bound, bootstrap is completed, drModule is set
     * and the user is logged in. Then the operation is allowed when there is no permission module,
     * or when it returns a non-null permission for this module's title and the operation. For
     * example, right after onPause drModule is null, so the result is false and the second info
     * message is logged.
     */
    fun isOperationAllowed(operation: String?): Boolean {
        var allowed = false
        val drModule = drModule
        val helper = serviceHelper
        if (helper.serviceBound && helper.service.bootstrapCompleted && drModule != null) {
            val user = helper.userModule
            if (user != null && user.isLoggedIn()) {
                // The !! on moduleRegistry means a bound service without a registry throws here,
                // before any permission is checked.
                val permissionModule = serviceHelper.service.moduleRegistry!!.getPermissionModule() as PermissionModule?
                if (permissionModule == null || permissionModule.getModulePermission(drModule.title, operation) != null) {
                    allowed = true
                }
            } else {
                Logger2.info("BaseActivity", "isOperationAllowed: WARN: user not logged in")
            }
        } else {
            Logger2.info("BaseActivity", "isOperationAllowed: WARN: service not bound or bootstrap not completed or missing drModule!")
        }
        Logger2.verbose("BaseActivity", "isOperationAllowed: {DRActivity} " + operation + "=" + allowed)
        return allowed
    }

    /**
     * The dispatcher calls the most recently added enabled callback. With backCallback disabled,
     * the press goes to the next callback or to the default handling instead of back into this
     * activity's handler. Re-enabling it afterwards restores interception for later presses.
     */
    fun dispatchBackPress() {
        backCallback.isEnabled = false
        onBackPressedDispatcher.onBackPressed()
        backCallback.isEnabled = true
    }

    /**
     * The entry is tracked before super.onCreate. The content view must be set before navView is
     * looked up, and the back callback is bound to this activity's lifecycle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        EventRecorder.trackEntry(ActivityLifecycleTracker(this, 10))
        super.onCreate(savedInstanceState)
        setContentView(2131492901)
        setupNavigationDrawer()
        this.setupModuleActionBar()
        setupDrawerToggle()
        backCallback = ActivityBackHandler(this, 15)
        onBackPressedDispatcher.addCallback(this, backCallback)
        drPreferences = DiaryPreferences(baseContext)
        drPreferences.load()
        navView = findViewById<View>(2131297433) as DGMBottomNavBar
        // A parsed patient or bed bundle takes priority. Without one, the intent must carry
        // extras, because the !! on extras throws otherwise.
        if (intent != null) {
            pendingRequest = DGMBaseModuleActivity.parsePatientBedBundle(intent)
            if (pendingRequest == null) {
                setModuleActivityName(intent.extras!!.getString("ModuleName"))
                moduleCommand = intent.extras!!.getString("ModuleCommand")
            }
        }
        val rootView = ToastUtils.getRootView(this)
        barView = UMSBarView(rootView, 0, FileTypeResolver(17))
        barView.applyMargin(MotionUtils.isWideScreen(this))
        // The bar container is shown only when duhTheme is off, the same setting that
        // onWindowFocusChanged checks.
        val show = !QuareriaSettings.getInstance(applicationContext).duhTheme
        if (show) {
            barView.showContainerView()
        } else {
            barView.hideContainerView()
        }
        barView.resetAlarms()
        barView.setMode(1)
        barView.setAlarmImageViewListener(DispatchListener(1, this))
    }

    /**
     * One menu item also opens the patient setup screen, and every item is still passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val message = String.format("onOptionsItemSelected: item=%s", item)
        Logger2.verbose(logTag4, message)
        if (item.itemId == 2131296343) {
            MyPatientsActivity.openSetupScreen(this)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The steps below run in order and several of them end the method early. The order is: module
     * lookup, user check, navigation rebuild, view permission, linking the module, connection
     * state, pending patient request, queued uploads, and finally the patient list or the module
     * command.
     */
    override fun onServiceBound(errorInfo: ErrorInfo?) {
        var selectedPatient: ChartData? = null
        super.onServiceBound(null)
        Logger2.verbose(logTag4, "onServiceBound")
        // Anonymization and patient format are applied to visible fragments before the module is
        // looked up.
        onAnonymizeStatusChange(serviceHelper.service.isAnonymized())
        onPatientFormatChange()
        // The cast requires the registry to return a DRModule for this key, otherwise it throws.
        drModule = serviceHelper.service.moduleRegistry!!.getModule("DIARYMOBILE") as DRModule
        // finish() only schedules the close, so the method goes on after the toast.
        if (!drModule!!.enabled) {
            ToastUtils.showToast(this, getString(2131951947) + " " + getString(2131952360))
            finish()
        }
        for (fragment in fragments2) {
            if (fragment != null && fragment is DiaryNoteFragment) {
                if (fragment.isVisible) {
                    fragment.loadIndications()
                }
            }
        }
        val user = serviceHelper.userModule!!
        // If the user module reports no pending start time, the bar shows a fixed user label, a
        // toast is shown, and the activity closes before any navigation is built.
        if (!user.isStartTimePending) {
            barView.setUser(getString(2131952665))
            ToastUtils.showToast(this, getString(2131952728))
            finish()
            return
        }
        navigationBarConfig = user.loadNavigationConfiguration()
        if (navigationBar != null) {
            navigationBar!!.dismissPopupMenu()
            navigationBar!!.clearMenu()
        }
        // Same rebuild as onReconnecting, except that the configuration comes from the user
        // module.
        navigationBar = BottomNavMenuController(this, 2131297446, navView, serviceHelper, navigationBarConfig)
            .buildMenu()
        if (moduleCommand != null && !moduleCommand!!.isBlank()) {
            navigationBar?.bedFilter = moduleCommand!!
        }
        permissionChecker = DiaryPermissions(this)
        // A missing VIEW permission ends the activity only while the service is still bound.
        if (!permissionChecker!!.view) {
            Logger2.warn(logTag4, "onServiceBound: missing VIEW permission")
            if (serviceHelper.serviceBound) {
                ToastUtils.showToast(this, getString(2131952728))
                finish()
                return
            }
        }
        // Links the module back to this activity, so its API results arrive at the callbacks
        // above, and then loads the patient list.
        if (drModule != null) {
            drModule!!.activity = this
            drModule!!.domainInfo = this@DRActivity
            drModule!!.loadDomainItems()
        }
        for (fragment in fragments2) {
            if (fragment is DiaryFragment) {
                if (fragment.isVisible) {
                    fragment.onServiceBound()
                }
            }
        }
        // When disconnected, the disconnect path runs as if the service had reported it. Views are
        // refreshed only when connected and not flagged as unreliable.
        if (!serviceHelper.service.isConnected()) {
            onDisconnected(null)
        } else if (!systemUnreliable) {
            refreshViews()
        }
        // A non-empty key is matched against patientId with exact equality. For example, key "P1"
        // opens the notes of the patient whose patientId is "P1" and returns here, so queued
        // uploads and moduleCommand are not processed in this pass. With no match, the request is
        // dropped.
        if (pendingRequest != null) {
            val patientKey = pendingRequest!!.key
            if (patientKey != null && patientKey.length > 0) {
                if (drModule != null) {
                    val dataList = drModule!!.domainItemList
                    for (obj in dataList) {
                        val patient = obj as ChartData
                        if (patient.patientId.equals(patientKey)) {
                            pendingRequest = null
                            startNotesFragment(patient)
                            return
                        }
                    }
                }
            }
            pendingRequest = null
        }
        // Sends each queued media item through the module. A per-item exception, such as a null
        // filePath, shows a toast and moves on to the next item, and the whole queue is cleared
        // afterwards.
        synchronized(pendingMediaUploads) {
            if (!pendingMediaUploads.isEmpty()) {
                if (drModule != null) {
                    for (patientID in pendingMediaUploads.keys) {
                        val mediaObjects = pendingMediaUploads[patientID]
                        if (mediaObjects != null) {
                            for (mediaID in mediaObjects.keys) {
                                try {
                                    val media = mediaObjects[mediaID]
                                    if (media != null) {
                                        val filePath = media.filePath!!
                                        drModule!!.uploadPatientNoteMedia(patientID, File(filePath), media)
                                    }
                                } catch (error: Exception) {
                                    ToastUtils.showToast(this, getString(2131951989))
                                    Logger2.error(logTag4, "onServiceBound::uploadPatientNoteMedia: ERROR: " + error.message)
                                }
                            }
                        } else {
                            pendingMediaUploads.remove(patientID)
                        }
                    }
                    pendingMediaUploads.clear()
                }
            }
        }
        // This branch and the next one exclude each other: one runs only with no command, the
        // other only with a non-empty command.
        if (moduleCommand == null || moduleCommand!!.length == 0) {
            // Only open the patient list when no domain fragment is already on screen
            var domainFragmentVisible = false
            for (f in fragments2) {
                if (f is BaseDomainFragment) {
                    if (f.isVisible) {
                        domainFragmentVisible = true
                        break
                    }
                }
            }
            if (!domainFragmentVisible) {
                myPatientsFragment = startPatientsFragment()
            }
        }
        // The command is first compared with each patientCode, ignoring case, so "ab12" matches
        // "AB12". If nothing matches, the module's selected item is used. If that is missing too,
        // a toast is shown and the activity closes.
        if (moduleCommand != null && moduleCommand!!.length > 0) {
            SavedStateHelpers.logDebug("onServiceBound: command=%s", 1, logTag4, arrayOf<Any?>(moduleCommand))
            // The "-1" command closes the activity with its own message and resets the command
            // first.
            if (moduleCommand.equals("-1", ignoreCase = true)) {
                moduleCommand = ""
                ToastUtils.showToast(this, getString(2131951849))
                this@DRActivity.finish()
                return
            }
            val dataList = drModule!!.domainItemList
            for (item in dataList) {
                val patient = item as ChartData
                if (moduleCommand.equals(patient.patientCode, ignoreCase = true)) {
                    selectedPatient = patient
                    break
                }
            }
            if (selectedPatient != null) {
                startNotesFragment(selectedPatient)
                moduleCommand = ""
                return
            }
            if (drModule != null) {
                val patient = drModule!!.findSelectedItem()
                if (patient != null) {
                    startNotesFragment(patient)
                    moduleCommand = ""
                    return
                }
            }
            moduleCommand = ""
            ToastUtils.showToast(this, getString(2131951848))
            this@DRActivity.finish()
            return
        }
    }

    /**
     * After this, drModule is null. Note requests log a warning and return, uploadPatientNoteMedia
     * queues its work, and onLogout treats the module as disabled until onServiceBound sets the
     * module again.
     */
    override fun onPause() {
        // Unlinking domainInfo before clearing the field stops the module from calling back into a
        // paused activity through that reference.
        val module: DGMBaseDomainModule? = drModule
        if (module != null) {
            module.domainInfo = null
        }
        drModule = null
        super.onPause()
    }

    /**
     * A dialog opens only when the audio file exists on disk. Otherwise a toast is shown and
     * activeDialog keeps its previous value.
     */
    fun showPlayAudioNoteDialog(patient: ChartData, audioNote: AudioItem) {
        Logger2.verbose(logTag4, "showPlayAudioNoteDialog: WARN: Main fragment my patients: state loss!")
        if (audioNote.existsOnDisk(this)) {
            val audioPlayerDialog: Dialog = AudioPlayerDialog(this@DRActivity, audioNote)
            audioPlayerDialog.setOnDismissListener(DismissClearer(this@DRActivity, 1))
            audioPlayerDialog.show()
            activeDialog = audioPlayerDialog
            return
        }
        ToastUtils.showToast(this, getString(2131951975))
    }

    /**
     * One navigation item closes the activity. Every selection is reported as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        super.onNavigationItemSelected(item)
        if (item.itemId == 2131297421) {
            this@DRActivity.finish()
        }
        return true
    }

    /**
     * The base menu is built first, then this activity's menu is inflated on top and its icons are
     * tinted.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(2131623957, menu)
        tintMenuIcons(menu)
        return true
    }

    /**
     * Checks run in this order: module, apiService, listener, httpClient. A null at any of them
     * logs and returns without a request. Only a missing httpClient reports back, through the
     * listener as a 500 "Http not configured" error. For patientID "42" the request is a POST to
     * /api/diary/42/note/add, and the response is parsed into a DiaryNoteDTO and handed to
     * NoteRequestCallback.
     */
    fun addPatientNote(patientID: String, note: DiaryNoteDTO?) {
        val module = drModule
        if (module != null) {
            val apiService = module.apiService
            if (apiService != null) {
                if (apiService.listener == null) {
                    Logger2.warn(apiService.tag, "addPatientNote: IDRApiListener is null")
                    return
                }
                val httpClient = apiService.httpClient
                if (httpClient != null) {
                    val url = String.format("/api/diary/%s/note/add", patientID)
                    SavedStateHelpers.logInfo("addPatientNote: requesting url %s", 1, apiService.tag, arrayOf<Any?>(url))
                    val headers = apiService.headers
                    val handler = NoteRequestCallback(apiService, patientID, 7)
                    val callback = ObjectCallback(DiaryNoteDTO::class.java, 0)
                    callback.handler = handler
                    httpClient.postWithParamsCallback(url, note, headers, callback)
                    return
                }
                Logger2.verbose(apiService.tag, "addPatientNote: httpClient is null")
                val listener = apiService.listener
                // This call goes straight to the listener on the current thread.
                listener?.onAddPatientNote(patientID, null, CodedError("Http not configured", 500, null))
                return
            }
            Logger2.warn(module.TAG, "addPatientNote:: WARN: apiService is null")
            return
        }
        Logger2.warn(logTag4, "addPatientNote::WARN module is null")
    }

    /**
     * Posts DiaryNoteResultRunnable code 3 with the snapshot ID, as onMetadataLoaded does with
     * code 5.
     */
    override fun onSnapshotLoaded(patientID: String?, snapshotID: String?, dto: DiarySnapshotDTO?, error: CodedError?) {
        if (error != null) {
            SavedStateHelpers.logWarn("onGetPatientNotes: WARN! error=%s", 1, logTag4, arrayOf<Any?>(error))
        } else {
            SavedStateHelpers.logInfo("onGetPatientNotes: diarySnapshot: %s", 1, logTag4, arrayOf<Any?>(dto))
        }
        Handler(Looper.getMainLooper()).post(androidx.work.DiaryNoteResultRunnable(this, patientID, snapshotID, dto, error, 3))
    }

    override fun onNoteRelevanceChanged(patientID: String?, dto: DiaryNoteDTO?, error: CodedError?) {
        if (error != null) {
            SavedStateHelpers.logWarn("onSetPatientNoteRelevant: WARN! error=%s", 1, logTag4, arrayOf<Any?>(error))
        } else {
            SavedStateHelpers.logInfo("onSetPatientNoteRelevant: diaryNote: %s", 1, logTag4, arrayOf<Any?>(dto))
        }
        Handler(Looper.getMainLooper()).post(NoteResultRunnable(this, patientID, dto, error, 3))
    }

    /**
     * Only a thin guard: the module builds and sends the snapshot request itself.
     */
    fun createPatientDiarySnapshot(patientID: String) {
        val module = drModule
        if (module != null) {
            module.createPatientDiarySnapshot(patientID)
            return
        }
        Logger2.warn(logTag4, "createPatientDiarySnapshot::WARN module is null")
    }

    /**
     * The destination path is stored under mediaID before the service checks, so it is recorded
     * even when no request is sent. For patient "42" and media "m7" the download URL is
     * /api/diary/42/media/m7. MediaResponseHandler gets code 4 here and code 1 for thumbnails.
     */
    fun downloadPatientNoteMedia(patientID: String?, mediaID: String, fullPath: String) {
        val module = drModule
        if (module != null) {
            module.mediaDownloadPaths.put(mediaID, fullPath)
            val apiService = module.apiService
            if (apiService != null) {
                if (apiService.listener == null) {
                    Logger2.verbose(apiService.tag, "downloadPatientNoteMedia: IDRApiListener is null")
                    return
                }
                val httpClient = apiService.httpClient
                if (httpClient != null) {
                    val url = String.format("/api/diary/%s/media/%s", patientID, mediaID)
                    SavedStateHelpers.logInfo("downloadPatientNoteMedia: requesting url %s", 1, apiService.tag, arrayOf<Any?>(url))
                    val headers = apiService.headers
                    val handler = MediaResponseHandler(apiService, patientID, mediaID, 4)
                    val callback = StreamCallback(0)
                    callback.handler = handler
                    httpClient.download(url, headers, callback)
                    return
                }
                Logger2.verbose(apiService.tag, "downloadPatientNoteMedia: httpClient is null")
                val listener = apiService.listener
                listener?.onDownloadPatientNoteMedia(patientID, mediaID, null, CodedError("Http not configured", 500, null))
                return
            }
            Logger2.warn(module.TAG, "downloadPatientNoteMedia:: WARN: apiService is null")
            return
        }
        Logger2.warn(logTag4, "downloadPatientNoteMedia::WARN module is null")
    }

    /**
     * Same flow as the full download, but the path goes into thumbnailPaths and the URL adds
     * /thumb/, as in /api/diary/42/media/thumb/m7. The !! makes a null mediaID throw before any
     * check runs.
     */
    fun downloadPatientNoteMediaThumb(patientID: String?, mediaID: String?, fullPath: String?) {
        val module = drModule
        if (module != null) {
            module.thumbnailPaths.put(mediaID!!, fullPath)
            val apiService = module.apiService
            if (apiService != null) {
                if (apiService.listener == null) {
                    Logger2.verbose(apiService.tag, "downloadPatientNoteMediaThumb: IDRApiListener is null")
                    return
                }
                val httpClient = apiService.httpClient
                if (httpClient != null) {
                    val url = String.format("/api/diary/%s/media/thumb/%s", patientID, mediaID)
                    SavedStateHelpers.logInfo("downloadPatientNoteMediaThumb: requesting url %s", 1, apiService.tag, arrayOf<Any?>(url))
                    val headers = apiService.headers
                    val handler = MediaResponseHandler(apiService, patientID, mediaID, 1)
                    val callback = StreamCallback(0)
                    callback.handler = handler
                    httpClient.download(url, headers, callback)
                    return
                }
                Logger2.verbose(apiService.tag, "downloadPatientNoteMediaThumb: httpClient is null")
                val listener = apiService.listener
                listener?.onDownloadPatientNoteMediaThumb(patientID, mediaID, null, CodedError("Http not configured", 500, null))
                return
            }
            Logger2.warn(module.TAG, "downloadPatientNoteMediaThumb:: WARN: apiService is null")
            return
        }
        Logger2.warn(logTag4, "downloadPatientNoteMediaThumb::WARN module is null")
    }

    /**
     * Same guards as addPatientNote. When the listener is null this method only logs and reaches
     * the shared return. The request is a PUT that this method builds itself with the okhttp
     * builder instead of going through a client helper.
     */
    fun editPatientNote(patientID: String, note: DiaryNoteDTO?) {
        val module = drModule
        if (module != null) {
            val apiService = module.apiService
            if (apiService != null) {
                if (apiService.listener == null) {
                    Logger2.verbose(apiService.tag, "editPatientNote: IDRApiListener is null")
                } else {
                    val httpClient = apiService.httpClient
                    if (httpClient != null) {
                        val url = String.format("/api/diary/%s/note/edit", patientID)
                        SavedStateHelpers.logInfo("editPatientNote: requesting url %s", 1, apiService.tag, arrayOf<Any?>(url))
                        val headers = apiService.headers
                        val handler = NoteRequestCallback(apiService, patientID, 6)
                        val callback = ObjectCallback(DiaryNoteDTO::class.java, 0)
                        callback.handler = handler
                        // PUT request of the serialized note, tracked by the client until it completes
                        try {
                            // The full URL joins the client's base URL with the relative path, for
                            // example base + "/api/diary/42/note/edit".
                            val fullUrl = httpClient.baseUrl + url
                            val mediaType = HttpClient.JSON_MEDIA_TYPE
                            RequestBody.create(mediaType, "")
                            // The note is serialized by the same client that later parses the
                            // response into DiaryNoteDTO.
                            val body = httpClient.serialize(note)
                            val requestBody = RequestBody.create(mediaType, body)
                            Logger2.debug("e", "put: url=" + fullUrl + ", body=" + body)
                            val builder = Request.Builder()
                            builder.url(fullUrl)
                            builder.method("PUT", requestBody)
                            if (!headers.isEmpty()) {
                                // Each header is copied onto the request. The casts require string
                                // keys and string values.
                                for (name in headers.keys as Set<String>) {
                                    builder.addHeader(name, headers[name] as String)
                                }
                            }
                            val request = builder.build()
                            // The call is created on the shared okhttp client held by HttpClient,
                            // and the response is routed through ResponseCallback to the
                            // ObjectCallback above.
                            val call = HttpClient.httpClient.newCall(request)
                            // The call is registered in pendingCalls under the list's lock before
                            // enqueue. It is therefore tracked before any response can arrive.
                            synchronized(httpClient.pendingCalls) {
                                httpClient.pendingCalls.add(call)
                            }
                            call.enqueue(ResponseCallback(httpClient, callback, 0))
                        } catch (e: Throwable) {
                            val message = e.message
                            // Any failure before enqueue, such as serialization or URL building,
                            // reaches the same callback with code -999, so the caller sees it as a
                            // request error.
                            callback.onResult(null, CodedError(message, -999, ""))
                            Logger2.error("e", "HttpClient:: put: " + e.message)
                        }
                    } else {
                        Logger2.verbose(apiService.tag, "editPatientNote: httpClient is null")
                        val listener = apiService.listener
                        listener?.onEditPatientNote(patientID, null, CodedError("Http not configured", 500, null))
                    }
                }
                return
            }
            Logger2.warn(module.TAG, "editPatientNote:: WARN: apiService is null")
            return
        }
        Logger2.warn(logTag4, "editPatientNote::WARN module is null")
    }

    /**
     * Collects the mapped subjects of every category whose ID equals categoryID. If two categories
     * share that ID, their subjects are appended in order. This needs a non-null patientID and a
     * loaded config with Categories, because the !! calls throw otherwise. An unknown ID returns
     * an empty list.
     */
    fun getNoteSubjects(categoryID: Int, patientID: String?): ArrayList<Any?> {
        val message = String.format("getNoteSubjects: category: %s", categoryID)
        Logger2.verbose(logTag4, message)
        val list = ArrayList<Any?>()
        val module = drModule
        val config = module?.getPatientConfig(patientID!!)
        val categories = config?.Categories
        for (category in categories!!) {
            val id = category.ID
            if (id == null || id != categoryID) {
                continue
            }
            val subjects = category.Subjects
            if (subjects != null) {
                for (subject in subjects) {
                    list.add(mapDiarySubject(subject))
                }
            }
        }
        return list
    }

    /**
     * Pops from the top until the entry named name (case-insensitive) is on top. It never pops
     * index 0. For example, with 4 entries a, b, c, d and name "b", it pops d and c and stops.
     * With no match, it pops until one entry remains. popBackStack is asynchronous, so the loop
     * tracks the position with index instead of re-reading the stack.
     */
    fun popBackStackTo(name: String?) {
        val supportFragmentManager = supportFragmentManager
        var index = supportFragmentManager.backStackEntryCount - 1
        while (index > 0 && !supportFragmentManager.getBackStackEntryAt(index).name.equals(name, ignoreCase = true)) {
            supportFragmentManager.popBackStack()
            index--
        }
    }

    fun showNoteSignatureDialog(patient: ChartData, startTime: Long, endTime: Long, list: ArrayList<Any?>?, listener: SignatureListener) {
        val message = String.format("showNoteSignatureDialog: patient: %s", patient)
        Logger2.verbose(logTag4, message)
        // The list is cast to a list of Long pairs without checking. Unlike the tag dialog, this
        // one opens even when another dialog is active.
        val dialog = NoteSignatureDialog(this, startTime, endTime, list as ArrayList<Pair<Long, Long>>?)
        dialog.datePicker = listener
        dialog.setOnDismissListener(DismissClearer(this, 6))
        dialog.show()
        activeDialog = dialog
    }

    /**
     * A file that is missing on disk shows a toast. Otherwise it is shared through the app's
     * FileProvider, whose authority must match the provider declared for the app, and is always
     * sent as a PDF. Any exception, such as no viewer installed or a path the provider does not
     * cover, shows an error toast and is logged.
     */
    fun showNoteFileAttachment(patient: ChartData, fileNote: FileItem) {
        try {
            val baseContext = baseContext
            if (fileNote.existsOnDisk(baseContext)) {
                val intent = Intent("android.intent.action.VIEW")
                intent.flags = 1
                val filePath = fileNote.filePath!!
                intent.setDataAndType(
                    FileProvider.getUriForFile(this, "com.dorsaza.app.digistatmobile.provider.DGMFileProvider", File(filePath)),
                    "application/pdf"
                )
                startActivity(intent)
                return
            }
            ToastUtils.showToast(this, getString(2131951975))
        } catch (e: Exception) {
            ToastUtils.showToast(this, getString(2131951989))
            val message = "showNoteFileAttachment: ERROR: " + e.message
            Logger2.error(logTag4, message)
        }
    }

    /**
     * Only one tag dialog at a time: the method returns while activeDialog is set. The dialog's
     * selection is cleared and then filled from a shallow clone of selectedTags, so the dialog
     * changes its own list and not the caller's.
     */
    fun showSelectTagsDialog(patient: ChartData, tags: ArrayList<DRTag>?, selectedTags: ArrayList<DRTag>, listener: TagSelectionListener) {
        val message = String.format("showSelectTagsDialog: patient=%s, tags=%s", patient, selectedTags)
        Logger2.verbose(logTag4, message)
        if (activeDialog != null) {
            return
        }
        val dialog = TagSelectionDialog(this)
        dialog.listener = listener
        dialog.tags = tags
        val selectedItems = dialog.selectedItems
        selectedItems.clear()
        val itemsMessage = String.format("setSelectedItems: items=%s", selectedTags)
        Logger2.debug(dialog.logTag, itemsMessage)
        val copy = selectedTags.clone()
        selectedItems.addAll(copy as Collection<DRTag>)
        dialog.setOnDismissListener(DismissClearer(this, 0))
        dialog.show()
        activeDialog = dialog
    }

    /**
     * Needs drModule to be set. It replaces the content of the main container and adds the change
     * to the back stack. commit throws IllegalStateException once the activity has saved its
     * state. The retry with commitAllowingStateLoss still shows the fragment, but the change can
     * be lost if the state is restored.
     */
    fun startHtmlEditTextFragment(patient: ChartData, note: DiaryNote, config: DiaryConfigDTO?) {
        Logger2.verbose(logTag4, "startHtmlEditTextFragment")
        if (drModule != null) {
            syncDrawerToggle()
            val supportFragmentManager = supportFragmentManager
            val fragment: DiaryNoteFragment = DiaryNoteEditorFragment(note, config)
            fragment.patient = patient
            val simpleName = DiaryNoteEditorFragment::class.java.simpleName
            try {
                supportFragmentManager.beginTransaction().replace(2131296776, fragment, simpleName).addToBackStack(null)
                    .commit()
            } catch (e: IllegalStateException) {
                supportFragmentManager.beginTransaction().replace(2131296776, fragment, simpleName).addToBackStack(null)
                    .commitAllowingStateLoss()
                Logger2.warn(logTag4, "startHtmlEditTextFragment: WARN: fragment Pages: state loss!")
            }
        }
    }

    /**
     * Uses add instead of replace, so the fragment underneath stays in the container while the
     * viewer is on top. Unlike the other start methods, this one does not check drModule.
     */
    fun startImageViewFragment(patient: ChartData, note: DiaryNote, images: List<Any?>?, position: Int) {
        syncDrawerToggle()
        val supportFragmentManager = supportFragmentManager
        val fragment = PhotoViewerFragment(note)
        fragment.patient = patient
        fragment.position = position
        fragment.images = images
        val simpleName = PhotoViewerFragment::class.java.simpleName
        try {
            supportFragmentManager.beginTransaction().add(2131296776, fragment, simpleName).addToBackStack(null).commit()
        } catch (e: IllegalStateException) {
            supportFragmentManager.beginTransaction().add(2131296776, fragment, simpleName).addToBackStack(null)
                .commitAllowingStateLoss()
            Logger2.info(logTag4, "State loss in image view fragment!")
        }
    }

    /**
     * With a null note, the fragment opens with its default mode and empty attachment lists. With
     * a note, mode is set to 1 and the note's media is copied into both the module's and the
     * fragment's attachment lists, while the module's pending list and the fragment's module list
     * are emptied.
     */
    fun startNoteFragment(patient: ChartData, note: DiaryNote?) {
        Logger2.verbose(logTag4, "startNoteFragment")
        if (drModule != null) {
            syncDrawerToggle()
            val supportFragmentManager = supportFragmentManager
            val fragment = NoteEditFragment()
            fragment.patient = patient
            val simpleName = NoteEditFragment::class.java.simpleName
            if (note != null) {
                val attachments = note.media
                SavedStateHelpers.logInfo("startNoteFragment: note attachments: %s", 1, logTag4, arrayOf<Any?>(attachments))
                val module = drModule
                if (module != null) {
                    val noteAttachments = module.noteAttachments
                    noteAttachments.clear()
                    noteAttachments.addAll(attachments)
                    val newNoteAttachments = module.pendingRequests
                    newNoteAttachments.clear()
                    newNoteAttachments.addAll(ArrayList<DiaryMedia>())
                }
                fragment.mode = 1
                fragment.note = note
                val message = String.format("initAttachments: found %d", attachments.size)
                Logger2.verbose(fragment.logTag, message)
                fragment.moduleAttachments.clear()
                val fragmentAttachments = fragment.noteAttachments
                fragmentAttachments.clear()
                fragmentAttachments.addAll(attachments)
            }
            try {
                supportFragmentManager.beginTransaction().replace(2131296776, fragment, simpleName).addToBackStack(null)
                    .commit()
            } catch (e: IllegalStateException) {
                supportFragmentManager.beginTransaction().replace(2131296776, fragment, simpleName).addToBackStack(null)
                    .commitAllowingStateLoss()
                Logger2.warn(logTag4, "startNotesFragment: WARN: fragment Pages: state loss!")
            }
        }
    }

    /**
     * When there is a navigation bar, the patient ID always becomes its patient filter. The bed
     * filter is changed only when the patient has a bed, so a patient without a bed keeps the
     * previous bed filter.
     */
    fun startNotesFragment(patient: ChartData) {
        Logger2.verbose(logTag4, "startNotesFragment")
        if (drModule != null) {
            syncDrawerToggle()
            val supportFragmentManager = supportFragmentManager
            val fragment: DiaryNoteFragment = PatientNotesFragment()
            fragment.patient = patient
            if (navigationBar != null) {
                if (patient.hasBed()) {
                    navigationBar!!.bedFilter = patient.bedId
                }
                navigationBar!!.patientFilter = patient.patientId
            }
            val simpleName = PatientNotesFragment::class.java.simpleName
            try {
                supportFragmentManager.beginTransaction().replace(2131296776, fragment, simpleName).addToBackStack(null)
                    .commit()
            } catch (e: IllegalStateException) {
                supportFragmentManager.beginTransaction().replace(2131296776, fragment, simpleName).addToBackStack(null)
                    .commitAllowingStateLoss()
                Logger2.warn(logTag4, "startNotesFragment: WARN: fragment Pages: state loss!")
            }
        }
    }

    /**
     * An existing list fragment is removed, and the whole back stack is popped down to and
     * including its first entry. The new list is then put in the main container and added to the
     * back stack. The caller keeps the returned instance in myPatientsFragment so the next call
     * can remove it.
     */
    fun startPatientsFragment(): DomainItemsFragment {
        Logger2.verbose(logTag4, "startPatientsFragment")
        val current = myPatientsFragment
        if (current != null) {
            try {
                supportFragmentManager.beginTransaction().remove(current).commit()
            } catch (e: IllegalStateException) {
                supportFragmentManager.beginTransaction().remove(current).commitAllowingStateLoss()
                Logger2.info(logTag4, "State loss removing my patients fragment!")
            }
            val fragmentManager = supportFragmentManager
            if (fragmentManager.backStackEntryCount > 0) {
                val firstEntry = fragmentManager.getBackStackEntryAt(0)
                fragmentManager.popBackStack(firstEntry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            myPatientsFragment = null
        }
        val supportFragmentManager = supportFragmentManager
        val fragment = DomainItemsFragment()
        val simpleName = DomainItemsFragment::class.java.simpleName
        try {
            supportFragmentManager.beginTransaction().replace(2131296776, fragment, simpleName).addToBackStack(null).commit()
        } catch (e: IllegalStateException) {
            supportFragmentManager.beginTransaction().replace(2131296776, fragment, simpleName).addToBackStack(null)
                .commitAllowingStateLoss()
            Logger2.warn(logTag4, "startPatientsFragment: WARN: Main fragment my patients: state loss!")
        }
        return fragment
    }

    /**
     * With a module, the upload starts now. A null filePath or an upload exception shows a toast
     * and is logged instead of being queued. Without a module, the item is queued by patient, then
     * by uuid. For example, two uploads for "P1" with uuids "u1" and "u2" give {P1: {u1, u2}}, and
     * onServiceBound sends both after the next bind.
     */
    fun uploadPatientNoteMedia(patientID: String?, fileNote: DiaryMedia) {
        Logger2.info(
            logTag4,
            String.format("uploadPatientNoteMedia: patientID: %s, fileName: %s", patientID, fileNote.fileName)
        )
        val module = drModule
        if (module != null) {
            try {
                val filePath = fileNote.filePath!!
                module.uploadPatientNoteMedia(patientID, File(filePath), fileNote)
                return
            } catch (e: Exception) {
                ToastUtils.showToast(this, getString(2131951989))
                ErrorLogger.logError("uploadPatientNoteMedia: ERROR: ", e.message, logTag4)
                return
            }
        }
        // No module yet: keep the upload until the service is bound
        synchronized(pendingMediaUploads) {
            if (pendingMediaUploads.containsKey(patientID)) {
                val mediaObjects = pendingMediaUploads[patientID]
                if (mediaObjects != null) {
                    mediaObjects.put(fileNote.uuid, fileNote)
                } else {
                    val newMediaObjects = HashMap<String?, DiaryMedia>()
                    newMediaObjects.put(fileNote.uuid, fileNote)
                    pendingMediaUploads.put(patientID, newMediaObjects)
                }
            } else {
                val newMediaObjects = HashMap<String?, DiaryMedia>()
                newMediaObjects.put(fileNote.uuid, fileNote)
                pendingMediaUploads.put(patientID, newMediaObjects)
            }
        }
    }

    /**
     * The navigation menu is cleared before the base class tears the activity down.
     */
    override fun onDestroy() {
        if (navigationBar != null) {
            navigationBar!!.clearMenu()
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // A new keyboard observer is created on each resume, with DiaryDispatcher code 4 as its
        // handler.
        KeyboardVisibilityObserver(this, DiaryDispatcher(4, this))
    }

    /**
     * Runs only when focus is gained. On immersive devices with duhTheme off, the system UI is
     * hidden. Otherwise, from API 30 the navigation bars are shown again. window.insetsController
     * exists only from API 30, which is why the version check comes first.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            if (!QuareriaSettings.getInstance(applicationContext).duhTheme && DeviceUtils.isImmersiveDevice()) {
                app.util.ToastUtils.hideSystemUi(this)
                return
            }
            if (Build.VERSION.SDK_INT >= 30) {
                val insetsController = window.insetsController
                insetsController?.show(WindowInsets.Type.navigationBars())
            }
        }
    }
}
