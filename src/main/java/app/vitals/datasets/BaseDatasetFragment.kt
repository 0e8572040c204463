/*
 * Base fragment for vitals dataset screens. It holds the schedule entry, the actual and standard
 * dataset holders and the edit-mode flag, and reacts to dataset, patient, enrollment, logout and
 * disconnect notifications by showing dialogs through the activity's connection helper. Most
 * notifications are filtered by matching the patient id against currentPatient and the standard
 * dataset's standardId, ignoring case, against an incoming id. It also sends default-value
 * requests and media uploads through the activity's module, and queues uploads on the activity
 * while no module is present. Leaving the screen goes through closeOK, then cancelPressed, and the
 * toolbar title captured in onAttach is put back in onStop.
 */
package app.vitals.datasets

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.access.BarcodeCallbackHandler
import app.analytics.recorder.EventRecorder
import app.archive.Logger2
import app.callbacks3.UiCallback
import app.clicks.DispatchingCallback
import app.dialog.DialogType
import app.error.ErrorInfo
import app.model4.MeasurementItem
import app.model4.PlaybackSession
import app.model4.ScheduleEntry
import app.util.DatasetHolder
import app.validation.ValidationResult
import app.validation2.DatasetListener
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatedDefaultValueItemDTO
import com.dorsaza.commonlib.analytics.schema.Tag
import settings.QuareriaSettings
import com.dorsaza.commonlib.exception.CodedError
import types.DatasetType
import app.callbacks.ObjectCallback
import app.util.ToastUtils
import vitals.dataset.DatedDefaultValueAction
import java.io.File

/**
 * Base fragment sharing common dataset features
 */
abstract class BaseDatasetFragment: VitalsBaseFragment3(), DatasetListener {

    @JvmField
    var initialized = false
    /**
     * schedule item
     */
    @JvmField
    var datasetItem: ScheduleEntry? = null
    /**
     * actual dataset object
     */
    @JvmField
    var actualDataset: DatasetHolder? = null
    /**
     * standard dataset object
     */
    @JvmField
    var standardDataset: DatasetHolder? = null
    /**
     * a external reference to loading view instance
     */
    @JvmField
    var loadingView: View? = null

    /**
    * flag indicating if it is a dataset actual edition
    */
    @JvmField
    var actualMode: Boolean = false

    /**
     * Set when the dataset shown was also created elsewhere and the user keeps this one
     */
    @JvmField
    var hasError: Boolean = false

    /** Redraws the dataset's state after [hasError] changes. */
    abstract fun refreshViews()

    /**
     * Display text of the actual dataset, else of the schedule item, else "--"
     */
    fun getDisplayValue(): String {
        // The actual dataset is used only if it has at least one of its two names. An actual
        // dataset with both names null falls through to the schedule item, so with label "HR" the
        // result is "HR".
        if (actualDataset?.let { it.nameTranslated != null || it.name != null } == true) {
            // The translated name wins over the plain name.
            return actualDataset!!.nameTranslated ?: actualDataset!!.name ?: "--"
        }else  if (datasetItem != null) {
            // The schedule item's label wins over its name; with both null the result is "--".
            return datasetItem!!.label ?: datasetItem!!.name ?: "--"
        }
        return "--"
    }

    /**
     * Returns the holder's own list reference, so additions by the caller go into the dataset.
     * Without a dataset or items, each call returns a fresh empty list that is not stored, so
     * additions to it are lost.
     */
    fun getDatasetItems(): MutableList<MeasurementItem> {
        actualDataset?.let {
            return it.items?: ArrayList()
        }
        return ArrayList()
    }

    /**
     * The base versions of this and the next two media hooks only log; subclasses override them to
     * act.
     */
    open fun showImageGallery(
        gid: String?,
        galleryItems: ArrayList<*>,
        startImgUUID: String?,
        datasetItemId: Int
    ) {
        Logger2.debug(
            "d", String.format(
                "showImageGallery:: medias count: %s",
                galleryItems.size
            )
        )
    }

    open fun downloadMediaRequest(item: PlaybackSession, callerUUID: String?, galleryId: String?) {
        Logger2.debug("d", String.format("downloadMediaRequest:: media file path: %s", item.label))
    }

    open fun showPlayAudio(isCurrentCopy: String?, audio: PlaybackSession) {
        Logger2.debug("d", String.format("showPlayAudio:: media file path: %s", audio.label))
    }

    /**
     * Being final, subclasses cannot bypass capturing the activity title here, which onStop later
     * writes back.
     */
    final override fun onAttach(context: Context) {
        super.onAttach(context)
        // update toolbar title
        title = vtActivity?.title ?: ""
    }

    /**
     * The settings object returned below is not kept; the call only needs to succeed before the
     * view is built.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // fails early when the activity or its settings are not available
        QuareriaSettings.getInstance(vtActivity!!.applicationContext)!!
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * @return a summary of the actual dataset's item values
     */
    fun actualParamsSummary(): String {
        // Each item adds "{id=..., label=..., value=...} " with a trailing space. For two items
        // the result looks like "{id=1, label=Pulse, value=80} {id=2, label=Temp, value=37} ".
        val result = StringBuilder()
        actualDataset?.let {
            for(item in it.items?: ArrayList()) {
                // A failing item, such as a null entry hitting !!, is logged and replaced by
                // "{item error: message}", so the remaining items are still listed.
                try {
                    result.append(String.format("{id=%s, label=%s, value=%s} ", item!!.id, item!!.labelTranslated, item!!.value))
                } catch (e: java.lang.Exception) {
                    Logger2.error("d", String.format("getActualDatasetParamValues: exception: %s", e.message))
                    result.append(String.format("{item error: %s}", e.message))
                }
            }
        }
        val summary = result.toString()
        // An empty summary arises when there is no actual dataset or it has no items; it is only
        // logged, and "" is returned.
        if (summary.length == 0){
            Logger2.debug("d", "getActualDatasetParamValues: DEBUG: no data. Is it correct?")
        }
        return result.toString()
    }

    /**
     * Writes back the title captured in onAttach, so the activity title is restored when this
     * fragment stops.
     */
    final override fun onStop() {
        super.onStop()
        // update toolbar title
        vtActivity?.setTitle(title)
    }

    /**
     * Calls super first. The dialog appears only when there is no error, the patient matches, the
     * fragment is in actual mode, and standardDataset.standardId equals actualDatasetID ignoring
     * case.
     */
    final override fun onNotifyVTActualDatasetEdited(
        patientID: String,
        stdDatasetID: String?,
        actualDatasetID: String?,
        error: ErrorInfo?
    ) {
        super.onNotifyVTActualDatasetEdited(patientID, stdDatasetID, actualDatasetID, error)
        if (error == null) {
            Logger2.debug(
                "d", String.format(
                    "onNotifyVTActualDatasetEdited:: patientID: %s, actualDatasetID: %s",
                    patientID, actualDatasetID
                )
            )
            // The patient comparison is case-sensitive, unlike the dataset id comparison below.
            if (currentPatient != null && patientID.equals(
                    currentPatient!!.patientId
                )) {
                if (actualMode && standardDataset != null && standardDataset!!.standardId.equals(actualDatasetID, ignoreCase = true)) {
                    vtActivity?.let {
                        it.connectionHelper?.showOkDialog(
                            getString(R.string.vt_equivalent_record_edited),
                            DispatchingCallback(
                                28, this
                            )
                        )
                    }
                }
            }
        } else {
            Logger2.debug(
                "d", String.format(
                    "onNotifyVTActualDatasetEdited:: ERR: %s",
                    error.formatMessage()
                )
            )
        }
    }

    /**
     * Unlike the edited handler, this does not call super and does not check actualMode. It
     * compares standardId with stdDatasetID.
     */
    final override fun onPatientDataResponse(
        patientID: String,
        stdDatasetID: String?,
        actualDatasetID: String?,
        error: ErrorInfo?
    ) {
        if (error == null) {
            Logger2.debug(
                "d", String.format(
                    "onNotifyVTActualDatasetAdded:: patientID: %s, actualDatasetID: %s",
                    patientID, actualDatasetID
                )
            )
            // check patient
            if (currentPatient != null && patientID == currentPatient!!.patientId) {
                // standardDataset must be set whenever the patient matches, because it is
                // dereferenced with !! here.
                if (standardDataset!!.standardId.equals(stdDatasetID, ignoreCase = true)) {
                    if (vtActivity?.connectionHelper != null) {
                        // Offers a yes/keep choice; the answer goes to a UiCallback bound to this
                        // fragment.
                        vtActivity!!.connectionHelper.showTwoButtonsDialog(
                            DialogType.YES_NO,
                            getString(R.string.vt_vs_created_manually), UiCallback(1, this),
                            getString(R.string.general_yes), getString(R.string.general_keep)
                        )
                    }
                }
            }
        } else {
            Logger2.debug(
                "d", String.format(
                    "onNotifyVTActualDatasetAdded:: ERR: %s",
                    error.formatMessage()
                )
            )
        }
    }

    /**
     * Here the incoming patient id is only logged. Any current patient passes the check, and only
     * the dataset id match and actualMode decide whether the dialog appears.
     */
    final override fun onPatientListResponse(
        patientID: String, stdDatasetID: String?, actualDatasetID: String?,
        error: ErrorInfo?
    ) {
        if (error == null) {
            Logger2.debug(
                "d", String.format(
                    "onNotifyVTActualDatasetDeleted:: patientID: %s, actualDatasetID: %s",
                    patientID, actualDatasetID
                )
            )
            if (currentPatient != null) {
                if (actualMode && standardDataset != null && standardDataset!!.standardId.equals(
                        actualDatasetID, ignoreCase = true
                    )
                ) {
                    vtActivity?.let {
                        it.connectionHelper?.showOkDialog(
                            getString(R.string.vt_equivalent_record_deleted),
                            DispatchingCallback(28, this)
                        )
                    }
                }
            }
        } else {
            Logger2.debug(
                "d", String.format(
                    "onNotifyVTActualDatasetDeleted:: ERR: %s",
                    error.formatMessage()
                )
            )
        }
    }

    /**
     * The user canceled any pending action in the fragment
     */
    fun cancelPressed() {
        Logger2.verbose("d", "cancelPressed")
        // The back press is only dispatched while attached to an activity, but the analytics step
        // below runs either way.
        if (getActivity() != null) {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        // takeEvent may return null when no "DATASET" event is pending, and then nothing is
        // recorded. Otherwise the event is tagged CANCEL, counts one abort and is recorded.
        EventRecorder.getInstance().takeEvent("DATASET")?.let {
            it.addTag(Tag.REASON, "CANCEL")
            it.addMeasure("DATASET_ABORTED_CNT", 1)
            EventRecorder.recordEvent(it)
        }
    }

    /**
     * Hides loading and the keyboard, then leaves the fragment
     */
    open fun closeOK() {
        // Loading and keyboard are hidden before cancelPressed pops the screen. Because closeOK
        // reuses cancelPressed, a successful close also records the event tagged CANCEL.
        Logger2.verbose("d", "closeOK")
        hideLoading()
        vtActivity?.hideKeyboard()
        cancelPressed()
    }

    /**
     * Requests the default dated value of a dataset item for the current patient
     */
    fun requestDefaultDatedValue(datasetItemId: String?) {
        Logger2.debug(
            "d",
            String.format("getDefaultDatedValueForDatasetItem: dataset item id: %s", datasetItemId)
        )
        // Once an activity exists, currentPatient and actualDataset must be non-null, since both
        // are dereferenced with !!. A null standardId becomes "" in the path.
        val dataset = actualDataset
        vtActivity?.let {
            val patientId = currentPatient!!.patientId
            val datasetId = if (dataset!!.standardId !=null) dataset.standardId else ""
            val bedID = currentPatient!!.bedId
            Logger2.debug(it.logTag, "getVTDefaultDatedValueForDatasetItem:: call")
            val module = it.vtModule
            // A missing module is reported through the activity's callback. Its arguments are in
            // the order patientId, datasetItemId, datasetId, while the module and listener
            // callbacks below take datasetId first and patientId last.
            if (module != null) {
                Logger2.warn(module.logTag, "getVTDefaultDatedValueForDatasetItem:: call")
                val apiService = module.apiService
                if (apiService == null) {
                    Logger2.warn(module.logTag, "getVTDefaultDatedValueForDatasetItem:: WARN: apiService is null")
                    // Without an api service, the failure goes to the module's response callback
                    // with code -999, so callers still get a reply.
                    module.onGetDefaultDatedValueResponse(datasetId, datasetItemId, patientId, null,
                        CodedError("ApiService not available", -999, "ApiService not available"))
                    return
                }
                // With no listener attached there is nobody to receive a result, so the request is
                // dropped without a reply.
                if (apiService.apiListener == null) {
                    Logger2.verbose(apiService.logTag, "getDefaultDatedValueForDatasetItem: IVTApiListener is null")
                    return
                }
                val httpClient = apiService.httpClient
                if (httpClient != null) {
                    // Ids are inserted as they are. For patient "P1", dataset "S9", item "42" and
                    // bed "B3" the URL is "/dataset-item/P1/values/S9/42?bedID=B3". An empty bed
                    // id leaves out the query part.
                    var url = String.format("/dataset-item/%s/values/%s/%s", patientId, datasetId, datasetItemId)
                    if (bedID.length > 0) {
                        url = String.format("%s?bedID=%s", url, bedID)
                    }
                    Logger2.verbose(apiService.logTag,
                        String.format("getDefaultDatedValueForDatasetItem: requesting url %s", url))
                    val headers = apiService.buildHeaders()
                    val action = DatedDefaultValueAction(apiService, datasetId, datasetItemId, patientId, 0)
                    // The response is parsed as DatedDefaultValueItemDTO and handed to the
                    // DatedDefaultValueAction set as its handler.
                    val handler = ObjectCallback(DatedDefaultValueItemDTO::class.java, 1)
                    handler.handler = action
                    httpClient.getWithParams(url, headers, handler)
                    return
                }
                Logger2.verbose(apiService.logTag, "getDefaultDatedValueForDatasetItem: httpClient is null")
                // Without an http client the listener gets a code 500 error.
                apiService.apiListener?.onGetDefaultDatedValueResponse(datasetId, datasetItemId, patientId, null,
                    CodedError("Http not configured", 500, null))
            } else {
                Logger2.warn(it.logTag, "getVTDefaultDatedValueForDatasetItem:: WARN: module is null")
                it.onDefaultDatedValueResponse(patientId, datasetItemId, datasetId, null, ValidationResult("Module not available", -999))
            }
        }

    }

    /**
     * hides the loading view
     */
    open fun hideLoading() {
        // GONE also removes the view from layout, not just from sight.
        if (loadingView != null) loadingView!!.visibility = View.GONE
    }

    /**
     * Uploads a media item, or keeps it for later while the module is not available
     * @param mediaItem
     */
    fun uploadMediaItem(mediaItem: PlaybackSession) {
        Logger2.debug("d", String.format("requestUploadMediaItem: %s", mediaItem.sessionId))
        // The item is marked paused before any branch, so queued and failed items carry the flag
        // too.
        mediaItem.isPaused = true
        vtActivity?.let {
            val patientId = currentPatient!!.patientId
            Logger2.debug(it.logTag, "uploadVTDatasetMedia:: call")
            val module = it.vtModule
            // Without a module the item is queued in the activity's map, keyed by patient id and
            // then session id, and returns without uploading.
            if (module == null) {
                // the module is not ready yet: keep the item for a later upload
                synchronized(it.pendingMediaUploads) {
                    if (it.pendingMediaUploads.containsKey(patientId)) {
                        val uploads = it.pendingMediaUploads[patientId]
                        if (uploads != null) {
                            uploads[mediaItem.sessionId] = mediaItem
                        } else {
                            val newUploads = HashMap<String, PlaybackSession>()
                            newUploads[mediaItem.sessionId] = mediaItem
                            it.pendingMediaUploads[patientId] = newUploads
                        }
                    } else {
                        val uploads = HashMap<String, PlaybackSession>()
                        uploads[mediaItem.sessionId] = mediaItem
                        it.pendingMediaUploads[patientId] = uploads
                    }
                }
                return
            }
            try {
                // The label is used as the local file path. A missing lastItemId is sent as "".
                val file = File(mediaItem.label)
                val datasetItemId = mediaItem.lastItemId ?: ""
                module.uploadDatasetMedia(patientId, datasetItemId, mediaItem.sessionId, file, mediaItem)
            } catch (e: java.lang.Exception) {
                ToastUtils.showToast(it, it.getString(R.string.vt_no_valid_response_from_service_error))
                Logger2.error(it.logTag, "uploadVTDatasetMedia: ERROR: " + e.message)
                val datasetItemId = if (mediaItem.lastItemId !== null) mediaItem.lastItemId else ""
                it.onUploadMediaItemResponse(patientId, datasetItemId, mediaItem.sessionId, null, ValidationResult(it.getString(R.string.vt_no_valid_response_from_service_error), -999))
            }
        }
    }

    /**
     * @return true iff the current dataset is a score dataset
     */
    val isScoreDataset: Boolean
        get() {
            // In actual mode the type comes from the standard dataset, otherwise from the actual
            // dataset. The result is false when that holder is null, with no fallback to the other
            // one.
            if (actualMode && standardDataset != null) {
                return standardDataset!!.type == DatasetType.SCORE;
            }
        if (!actualMode && actualDataset != null) {
            return actualDataset!!.type == DatasetType.SCORE;
        }
        return false;
    }

    override fun onActualDatasetResponse(patientID: String?, actualDatasetID: String, stdDatasetID: String?, validation: ValidationResult?) {
        Logger2.debug("d",String.format("onVSDatasetDeleted: error=%s", validation))
        // A null validation means success: the deleted message is shown and closeOK leaves the
        // screen. With an error the message is shown and only loading is hidden, so the user stays
        // on the screen.
        if (validation == null) {
            ToastUtils.showToast(vtActivity!!, getString(R.string.vt_vs_dataset_deleted_msg))
            closeOK()
        } else {
            ToastUtils.showToast(vtActivity!!, validation.formatMessage())
            hideLoading()
        }
    }

    final override fun onVTUserLogout() {
        super.onVTUserLogout()
        vtActivity?.let {
            // The OK dialog is answered through a CallbackHandler bound to this fragment.
            it.connectionHelper?.showOkDialog(getString(R.string.user_logged_non_vitals_user_msg), CallbackHandler(
                0, this))
        }
    }
    /**
     * Unlike the logout handler, this does not call super. It needs an attached context because of
     * context!!, and it hides the spinner before showing the OK / more-info dialog.
     */
    final override fun onVTDisconnect() {
        Logger2.verbose("d", "onVTDisconnect")
        vtActivity?.let {
            val callbackDispatcher = CallbackHandler(0, this)
            it.connectionHelper.hideSpinnerAsync()
            it.connectionHelper.showTwoButtonsDialog(DialogType.DISCONNECTION_INFO,
                context!!.getString(R.string.general_unable_to_connect), callbackDispatcher,
                context!!.getString(android.R.string.ok),
                context!!.getString(R.string.link_menu_label_more_info)
            )
        }
    }

    /**
     * Calls super first. The notice dialog is shown only when prompt is false for the current
     * patient's matching standard dataset. As above, standardDataset must be set once the patient
     * matches.
     */
    final override fun onEnrollmentResponse(patientID: String, stdDatasetID: String, enrollID: String, prompt: Boolean, error: ErrorInfo?) {
        super.onEnrollmentResponse(patientID, stdDatasetID, enrollID, prompt, error)
        if (error == null) {
            Logger2.debug("d", String.format("onNotifyVTEnableDatasetNotification:: patientID: %s, standardDatasetId: %s, enabled: %s", patientID, stdDatasetID, prompt))
            if (currentPatient != null && patientID == currentPatient!!.patientId) {
                if (standardDataset!!.standardId.equals(stdDatasetID, ignoreCase = true)) {
                    if (!prompt) {
                        vtActivity?.let {
                            it.connectionHelper?.showOkDialog(getString(R.string.vt_disabled_prescreen_notification),
                                BarcodeCallbackHandler(1, this)
                            )
                        }
                    }
                }
            }
        } else {
            Logger2.debug("d", String.format("onNotifyVTEnableDatasetNotification:: ERR: %s", error.formatMessage()))
        }
    }

    companion object {
        const val defaultFlag = 0
    }
}
