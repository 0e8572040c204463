package com.dorsaza.app.digistatmobile.modules.vitals

import androidx.fragment.app.Fragment
import app.vitals.datasets.VitalsHistoryFragment
import app.model4.ScheduleEntry
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import app.archive.Logger2
import app.cdss.DispatchTask
import com.dorsaza.commonlib.exception.UMSError
import kotlin.jvm.internal.Ref
import app.dataset.ValueHolder
import app.backpress.ActivityBackHandler
import app.backpress.BottomNavMenuController
import app.dialog.DialogManager
import app.error.ErrorInfo
import app.model4.PlaybackSession
import app.model4.SelectOption
import app.model4.SettingsState
import app.util.DatasetHolder
import app.validation.ValidationResult
import app.vitals.datasets.PatientListFragment
import app.vitals.datasets.PhotoViewerFragment
import app.vitals.datasets.VTDatasetMediaFragment
import app.vitals.datasets.VTPatientDatasetsFragment
import app.vitals.datasets.VitalsBaseFragment
import app.vitals.datasets.VitalsDatasetFragment
import app.vitals.datasets.VitalsDatasetsFragment
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.module.DGMBaseModuleActivity
import com.dorsaza.app.digistatmobile.modules.fennelia.fragment.DGMBottomNavBar
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatedDefaultValueItemDTO
import com.dorsaza.commonlib.exception.CodedError
import core.DomainItemContainer
import app.access.AccessState
import app.access.BarcodeCallbackHandler
import vitals.VitalsUpdateRunnable
import vitals.VitalsValueRunnable
import vitals.dataset.ApiService
import requests.DatasetSaveRequest
import java.io.File

/**
 * The vitals module's screen: hosts the patient list, the patient's datasets and the dataset
 * editor, and hands the [VTModule]'s answers to its visible fragments.
 */
class VTActivity : DGMBaseModuleActivity() {

    val logTag = "VTActivity"

    /** Null from onPause until the next onServiceBound, which fetches the module again. */
    var vtModule: VTModule? = null

    lateinit var navView: DGMBottomNavBar
    lateinit var backCallback: ActivityBackHandler
    var navigationController: BottomNavMenuController? = null

    var patientsFragment: PatientListFragment? = null
    var detailFragment: VTPatientDatasetsFragment? = null
    var datasetStatusFragment: VitalsDatasetFragment? = null
    var imageViewFragment: PhotoViewerFragment? = null
    var imageGalleryFragment: VTDatasetMediaFragment? = null
    var fullscreenView: View? = null

    /** The open dataset details dialog and the open audio dialog, cleared when dismissed. */
    @JvmField
    var currentDialog: Dialog? = null
    @JvmField
    var audioDialog: Dialog? = null

    /** Whether paged dataset requests also load the datasets still pending. */
    var reloadPending = false

    /** Media waiting for the module, by patient id and then by session id. */
    val pendingMediaUploads = HashMap<String, HashMap<String, PlaybackSession>>()

    val dialogHelper: DialogManager?
        get() = this.connectionHelper

    val dialogManager: DialogManager?
        get() = this.connectionHelper

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_vitals_mobile)

        this.setupNavigationDrawer()
        this.setupModuleActionBar()
        this.setupDrawerToggle()

        this.backCallback = ActivityBackHandler(this, 12)
        this.onBackPressedDispatcher.addCallback(this, this.backCallback)
        this.navView = this.findViewById(R.id.bottom_navigation)

        val extras = this.intent?.extras
        if (extras != null) {
            this.moduleActivityName = extras.getString("ModuleName")
        }
    }

    public override fun onDestroy() {
        this.navigationController?.dismissPopupMenu()
        this.hideDetailsDialog()
        val audio = this.audioDialog
        if (audio != null && audio.isShowing) {
            audio.dismiss()
        }
        this.audioDialog = null
        super.onDestroy()
    }

    public override fun onServiceBound(e: ErrorInfo?) {
        super.onServiceBound(null)
        Logger2.verbose(logTag, "onServiceBound")

        val module = this.serviceHelper!!.service.moduleRegistry!!.getModule("VITALSMOBILE") as VTModule
        this.vtModule = module
        module.activity = this

        this.navigationController?.dismissPopupMenu()
        this.navigationController?.clearMenu()
        this.navigationController = BottomNavMenuController(
            this, R.id.nav_menu_container, this.navView, this.serviceHelper!!, module.loadNavigationConfiguration()
        ).buildMenu()

        synchronized(pendingMediaUploads) {
            for ((patientId, uploads) in pendingMediaUploads) {
                for ((mediaId, media) in uploads) {
                    try {
                        module.uploadDatasetMedia(patientId, media.lastItemId ?: "", mediaId, File(media.label), media)
                    } catch (error: Exception) {
                        Logger2.error(logTag, "onServiceBound::uploadDatasetMedia: ERROR: " + error.message)
                    }
                }
            }
            pendingMediaUploads.clear()
        }

        for (fragment in this.fragments2) {
            if (fragment is VitalsBaseFragment && fragment.isVisible) {
                fragment.onServiceBound()
            }
        }

        if (this.supportFragmentManager.backStackEntryCount == 0) {
            this.startPatientsFragment()
        }
    }

    override fun onPause() {
        val module = this.vtModule
        if (module != null) {
            module.activity = null
        }
        this.vtModule = null
        super.onPause()
    }

    /**
     * Empties the back stack and shows the patient list; the references to the popped fragments
     * are dropped so that no callback reaches them.
     */
    fun startPatientsFragment(): PatientListFragment {
        Logger2.verbose(logTag, "startPatientsFragment")
        val fragmentManager = this.supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).id, 1)
        }
        this.detailFragment = null
        this.datasetStatusFragment = null
        this.imageViewFragment = null
        this.imageGalleryFragment = null

        val fragment = PatientListFragment()
        try {
            fragmentManager.beginTransaction().replace(R.id.vt_fragment_container, fragment, "VTPatients").addToBackStack(null).commit()
        } catch (stateException: IllegalStateException) {
            fragmentManager.beginTransaction().replace(R.id.vt_fragment_container, fragment, "VTPatients").addToBackStack(null)
                .commitAllowingStateLoss()
            Logger2.warn(logTag, "startPatientsFragment: WARN: state loss!")
        }
        this.patientsFragment = fragment
        return fragment
    }

    /** Shows the patient's datasets: all, expired and upcoming. */
    fun showPatientDatasets(patient: DomainItemContainer) {
        Logger2.verbose(logTag, "showPatientDatasets")
        val fragment = VitalsDatasetsFragment()
        fragment.currentPatient = patient
        this.pushFragment(fragment, "showPatientDatasets")
        this.updateUpButton()
    }

    /** Opens a new dataset of the given schedule entry for the patient. */
    fun showDatasetStatus(patient: DomainItemContainer, schedule: ScheduleEntry?) {
        Logger2.verbose(logTag, "showDatasetStatus")
        val fragment = VitalsDatasetFragment()
        fragment.datasetItem = schedule
        fragment.actualMode = false
        fragment.currentPatient = patient
        this.pushFragment(fragment, "showDatasetStatus")
        this.datasetStatusFragment = fragment
        this.updateUpButton()
    }

    /** Shows the entries already recorded for one dataset of the patient. */
    fun showDatasetDetail(patient: DomainItemContainer, dataset: ScheduleEntry) {
        Logger2.verbose(logTag, "showDatasetDetail")
        val fragment = VitalsHistoryFragment()
        fragment.dataset = dataset
        fragment.pendingMessage = dataset.id ?: ""
        fragment.currentPatient = patient
        this.pushFragment(fragment, "showDatasetDetail")
        this.updateUpButton()
    }

    /** Shows the pictures of one dataset item full screen, starting at the one at [position]. */
    fun showMediaList(patient: DomainItemContainer?, actualDatasetId: String, itemId: String, rowName: String, medias: List<PlaybackSession>, position: Int) {
        Logger2.verbose(logTag, "showMediaList")
        val fragment = PhotoViewerFragment(actualDatasetId, itemId, rowName)
        fragment.items.addAll(medias)
        fragment.currentPosition = position
        fragment.currentPatient = patient
        this.pushFragment(fragment, "showMediaList")
        this.imageViewFragment = fragment
        this.updateUpButton()
    }

    /** Shows [fragment] above the current screen, on the back stack under its class name. */
    private fun pushFragment(fragment: Fragment, caller: String) {
        val tag = fragment.javaClass.simpleName
        val fragmentManager = this.supportFragmentManager
        try {
            fragmentManager.beginTransaction().replace(R.id.vt_fragment_container, fragment, tag).addToBackStack(tag).commit()
        } catch (stateException: IllegalStateException) {
            fragmentManager.beginTransaction().replace(R.id.vt_fragment_container, fragment, tag).addToBackStack(tag)
                .commitAllowingStateLoss()
            Logger2.warn(logTag, "$caller: WARN: state loss!")
        }
    }

    /** Runs the back press past this activity's own callback, so the fragment manager pops. */
    fun dispatchBackPressed() {
        this.backCallback.isEnabled = false
        this.onBackPressedDispatcher.onBackPressed()
        this.backCallback.isEnabled = true
    }

    /** Lays the screen out again once a full-screen view has closed. */
    fun updateLayout() {
        this.invalidateOptionsMenu()
        this.window.decorView.requestLayout()
    }

    /** The up arrow shows while a screen is stacked above the patient list. */
    override fun updateUpButton() {
        val actionBar = this.supportActionBar ?: return
        val stacked = this.supportFragmentManager.backStackEntryCount > 1
        actionBar.setDisplayHomeAsUpEnabled(stacked)
        this.syncDrawerToggle()
    }

    fun hideDetailsDialog() {
        val dialog = this.currentDialog
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
        this.currentDialog = null
    }

    /** Leaves the dataset editor. */
    fun closeDataset() {
        if (this.datasetStatusFragment != null) {
            this.datasetStatusFragment = null
            this.dispatchBackPressed()
            this.updateUpButton()
        }
    }

    /**
     * Permissions are denied until the service is bound and a user is logged in. Without a
     * permission module every permission is granted.
     */
    fun hasPermission(permissionName: String): Boolean {
        val helper = this.serviceHelper ?: return false
        val service = helper.service
        if (!helper.serviceBound || service == null || !service.initialized || !service.isUserLoggedIn) {
            return false
        }
        val module = service.moduleRegistry?.getPermissionModule() as PermissionModule? ?: return true
        return module.getModulePermission(VTModule.PERMISSION_GROUP_NAME, permissionName) != null
    }

    /** Only a dismissed patient, one whose dismissal has a name, needs EDIT_DISMISSED_PATIENT. */
    fun canEditPatient(patient: DomainItemContainer): Boolean {
        val dismissal = patient.item?.patient?.codeObject
        if (dismissal == null || !dismissal.hasName()) {
            return true
        }
        return this.hasPermission("EDIT_DISMISSED_PATIENT")
    }

    /** The file where a dataset media is kept once downloaded. */
    fun mediaFile(mediaId: String, fileName: String?): File {
        val extension = fileName?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }
        val name = if (extension != null) "$mediaId.$extension" else mediaId
        return File(File(this.filesDir, this.getString(R.string.private_folder_name_dataset)), name)
    }

    /** A media taken on this device keeps its own path; a server media is kept by its id. */
    fun resolveMediaPath(media: PlaybackSession): String {
        val remote = media.remoteInfo ?: return media.label
        return this.mediaFile(remote.id ?: media.sessionId, remote.fileName).absolutePath
    }

    fun localPathFor(media: PlaybackSession): String = this.resolveMediaPath(media)

    fun isMediaCached(media: PlaybackSession): Boolean = File(this.resolveMediaPath(media)).exists()

    fun isServiceBound(): Boolean = this.serviceHelper?.serviceBound == true

    /** Opens a dataset's help page in the browser; an empty link opens nothing. */
    fun openDatasetHelpLink(url: String) {
        if (url.isBlank()) {
            return
        }
        try {
            this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Logger2.warn(logTag, "openDatasetHelpLink: WARN: no browser for " + url)
        }
    }

    /** The module's web service client; without one, [fail] gets the module and the error. */
    private fun api(fail: (VTModule, CodedError) -> Unit): ApiService? {
        val module = this.vtModule
        if (module == null) {
            Logger2.warn(logTag, "api: WARN: module is null")
            return null
        }
        val service = module.apiService
        if (service == null) {
            Logger2.warn(logTag, "api: WARN: apiService is null")
            fail(module, CodedError("ApiService not available", -999, "ApiService not available"))
        }
        return service
    }

    fun requestPatientDatasets(patientId: String) {
        this.api { m, e -> m.onGetPatientDatasetsResponse(patientId, null, e) }?.getPatientDatasets(patientId)
    }

    fun requestPatientActualDataset(patientId: String, actualDatasetId: String) {
        this.api { m, e -> m.onGetPatientActualDatasetResponse(actualDatasetId, null, e) }
            ?.getPatientActualDataset(patientId, actualDatasetId)
    }

    fun requestPatientStandardDatasetPaged(patientDomainId: String, scheduleId: String, pageNumber: Int, pageSize: Int,
                                           reloadPending: Boolean) {
        this.api { m, e -> m.onGetPatientActualDatasetPagedResponse(patientDomainId, null, e) }
            ?.getPatientStandardDatasetPaged(patientDomainId, scheduleId, pageNumber, pageSize, reloadPending)
    }

    fun requestActualDatasetMedias(patientId: String, actualDatasetId: String, itemId: String) {
        this.api { m, e -> m.onGetActualDatasetMediasResponse(actualDatasetId, itemId, patientId, null, e) }
            ?.getActualDatasetMedias(patientId, actualDatasetId, itemId)
    }

    /** Downloads a server media into [mediaFile]; a media with no remote id has nothing to fetch. */
    fun downloadDatasetMedia(patientId: String, actualDatasetId: String, itemId: String, media: PlaybackSession) {
        val remote = media.remoteInfo ?: return
        val mediaId = remote.id ?: return
        this.api { m, e -> m.onDownloadActualDatasetMediaFileResponse(actualDatasetId, patientId, itemId, mediaId, remote.fileName, null, e) }
            ?.downloadActualDatasetMediaFile(patientId, actualDatasetId, itemId, mediaId, remote.fileName)
    }

    fun updatePatientDatasetConfiguration(patientId: String, configuration: SettingsState, enabled: Boolean) {
        this.api { m, e -> m.onUpdatePatientDatasetConfigurationResponse(patientId, null, enabled, null, e) }
            ?.updatePatientDatasetConfiguration(patientId, configuration, enabled)
    }

    /** A dataset item's dated default value, or the error that kept it from arriving. */
    fun onDefaultDatedValueResponse(patientId: String?, itemId: String?, datasetId: String?,
                                    value: DatedDefaultValueItemDTO?, error: ErrorInfo?) {
        this.runOnUiThread(VitalsUpdateRunnable(this, patientId, itemId, datasetId, value, toValidation(error), 3))
    }

    /** An actual dataset was deleted, or the error that kept it from being deleted. */
    fun onDatasetDeleted(patientId: String?, actualDatasetId: String?, result: String?, error: ErrorInfo?) {
        this.runOnUiThread {
            for (fragment in this.fragments2) {
                if (fragment is VitalsBaseFragment && fragment.isVisible) {
                    fragment.onActualDatasetResponse(patientId, actualDatasetId ?: "", result, toValidation(error))
                }
            }
        }
    }

    private fun toValidation(error: ErrorInfo?): ValidationResult? =
        if (error == null || error is ValidationResult) error as ValidationResult? else ValidationResult(error.desc, error.code)

    /**
     * The sub item of a list item, or the error that kept it from arriving, for the visible
     * dataset screens.
     */
    fun onSubitemFromItem(patientId: String?, itemId: String?, datasetId: String?, subItemId: String?,
                          subItem: SelectOption?, error: ErrorInfo?) {
        this.runOnUiThread(VitalsValueRunnable(this, patientId, itemId, datasetId, subItemId, subItem, toValidation(error), 1))
    }

    fun onUploadMediaItemResponse(patientId: String?, itemId: String?, mediaId: String?, remoteId: String?, error: ErrorInfo?) {
        Logger2.verbose(logTag, String.format("onUploadMediaItemResponse: itemId=%s, mediaId=%s, error=%s", itemId, mediaId, error))
        this.runOnUiThread {
            for (fragment in this.fragments2) {
                if (fragment is VitalsDatasetFragment && fragment.isVisible) {
                    fragment.onVTUploadMediaItemResponse(patientId, itemId, mediaId ?: "", remoteId, error)
                }
            }
        }
    }

    /** The answer to an OCR image upload, for the visible dataset screens. */
    fun onUploadOcrImageResponse(filePath: String?, fileId: String?, error: ErrorInfo?) {
        Logger2.verbose(logTag, String.format("onUploadOcrImageResponse: fileId=%s, error=%s", fileId, error))
        this.runOnUiThread {
            for (fragment in this.fragments2) {
                if (fragment is VitalsDatasetFragment && fragment.isVisible) {
                    fragment.onVTUploadOCRImageResponse(filePath, fileId, toValidation(error))
                }
            }
        }
    }

    /** The answer to a dataset save, for the visible dataset screens. */
    fun onSaveResponse(patientId: String?, request: DatasetSaveRequest?, error: ErrorInfo?) {
        this.runOnUiThread {
            for (fragment in this.fragments2) {
                if (fragment is VitalsDatasetFragment && fragment.isVisible) {
                    fragment.onVTSavePatientDatasetResponse(patientId, request, toValidation(error))
                }
            }
        }
    }

    /** The structure of a standard dataset to fill in, for the visible dataset screens. */
    fun onStructureResponse(patientId: String?, bedId: String?, dataset: DatasetHolder?, error: ErrorInfo?) {
        Logger2.verbose(logTag, String.format("onStructureResponse: patientId=%s, error=%s", patientId, error))
        this.runOnUiThread {
            for (fragment in this.fragments2) {
                if (fragment is VitalsDatasetFragment && fragment.isVisible) {
                    fragment.onVTGetPatientStandardDatasetStructureResponse(bedId, dataset?.standardId, dataset, toValidation(error))
                }
            }
        }
    }

    /** An actual dataset to edit, for the visible dataset screens and the history that opens it. */
    fun onActualDatasetResponse(actualDatasetId: String?, dataset: DatasetHolder?, error: ErrorInfo?) {
        this.runOnUiThread {
            for (fragment in this.fragments2) {
                if (fragment is VitalsDatasetFragment && fragment.isVisible) {
                    fragment.onVTGetPatientActualDatasetResponse(actualDatasetId, dataset, toValidation(error))
                } else if (fragment is VitalsHistoryFragment && fragment.isVisible) {
                    fragment.onVTAlertResponse(actualDatasetId, dataset, toValidation(error))
                }
            }
        }
    }

    /** The score of a dataset's values, for the visible screens. */
    fun onScoreResponse(patientId: String?, standardId: String?, items: LinkedHashMap<String, String>?,
                        score: ValueHolder?, error: ErrorInfo?) {
        this.runOnUiThread(VitalsUpdateRunnable(this, patientId, standardId, items, score, toValidation(error), 2))
    }

    /** A picture taken for an image row goes to the visible dataset screen; none when the camera gave none. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICTURE_REQUEST) {
            val error = Ref.ObjectRef<UMSError?>()
            if (resultCode != RESULT_OK) error.element = UMSError("no picture")
            runOnUiThread(DispatchTask(this, Ref.ObjectRef<Uri?>(), 6, error))
        }
    }

    companion object {
        const val DEFAULT_VALUE: Int = 0
        /** The request code of a picture taken for an image row. */
        const val PICTURE_REQUEST: Int = 10001
    }
}
