/*
 * Routes callbacks from many screens through one class: the constructor's kind picks which branch
 * of a callback runs, and target is cast to the type that branch expects. It serves confirm,
 * result, error, retry, recording and class-lookup callbacks, and keeps no state beyond the two
 * constructor values. The longest path, kind 3 in onSuccess, takes a deletion reason and checks
 * the activity, module, user and API service. It then builds a DELETE request and enqueues it, and
 * the response comes back through an ObjectCallback handler to the module's onDatasetDeleted. A
 * kind paired with a target of the wrong type fails with ClassCastException at the cast.
 */
package app.vitals.datasets

import android.app.Activity
import app.archive.Logger2
import app.callbacks.NotifyCallback
import app.callbacks.ObjectCallback
import functions.Function2
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import app.coroutine.ShareHelper
import app.dataset.details.AudioRecordDialog
import app.dialog.ConfirmCallback
import app.dialog.ErrorCallback
import app.dialog.ResultCallback
import app.diary.model2.DiaryAuthor
import app.diary.model2.DateHeaderItem
import app.diary.model2.DiaryNote
import app.diary.ui.DiaryFilterFragment
import app.diary.ui.DiaryNoteEditorFragment
import app.diary.ui.DiaryNoteFragment2
import app.diary.ui.DomainItemsFragment
import app.diary.ui.PatientNotesFragment
import app.error.ErrorInfo
import app.events.DiaryEventListener
import recorder.RecordCompleteListener
import app.mypatients.PatientsBaseFragment
import app.online.ui.MicrobiologyFragment
import app.online.ui.OnlineWidgetsFragment2
import app.online.ui.PatientPagesFragment
import app.online.ui.ScreenshotTask
import app.util.ToastUtils
import app.util3.AppUtils
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.online.OLActivity
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DeletingDatasetDTO
import com.dorsaza.commonlib.exception.CodedError
import com.dorsaza.commonlib.exception.UMSError
import com.dorsaza.commonlib.network.http.CallbackDispatcher
import com.dorsaza.commonlib.network.http.HttpClient
import kotlin.reflect.jvm.internal.impl.descriptors.PackageFragmentProvider
import kotlin.reflect.jvm.internal.impl.descriptors.PackageFragmentProviderKt
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.ClassData
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.ClassDataFinder
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.DeserializedPackageFragment

/**
 * The same kind value can mean different targets in different callbacks, so a handler is only
 * valid for the callbacks its creator actually registers it with; kind and target are read but
 * never changed.
 */
class CallbackHandler(val kind: Int, val target: Any) : ConfirmCallback, ResultCallback, DiaryEventListener, ClassDataFinder, RecordCompleteListener, ErrorCallback {
    /**
     * Ignores kind: target must be an AudioRecordDialog, which switches to its recorded-file
     * controls once the recording is complete.
     */
    override fun onRecordComplete(fileName: String) {
        Logger2.info("p", String.format("onRecordComplete: %s", fileName))
        (target as AudioRecordDialog).showRecordedControls()
    }

    /**
     * Kind 2 reloads patient datasets and 5 reloads patient pages; every other kind treats target
     * as PatientNotesFragment and fetches notes again.
     */
    override fun onRetry() {
        when(kind){
            2->(target as VTPatientDatasetsFragment).loadPatientDatasets()
            5->(target as PatientPagesFragment).loadPatientPages()
            else -> (target as PatientNotesFragment).fetchNotes()
        }
    }

    private fun onDeleteError(e: UMSError?) {
    }

    private fun onSaveError(e: UMSError?) {
    }

    private fun onLoadError(e: UMSError?) {
    }

    private fun onSyncError(e: UMSError?) {
    }

    private fun onTransferError(e: UMSError?) {
    }

    /**
     * Returns the first non-null lookup result from the deserialized package fragments of
     * `target`, or null when none matches.
     */
    override fun findClassData(classId: ClassId): ClassData? {
        var found: ClassData? = null
        // Target must be a PackageFragmentProvider; fragments that are not
        // DeserializedPackageFragment are skipped, so only deserialized fragments are searched.
        val frags = PackageFragmentProviderKt.packageFragments(target as PackageFragmentProvider, classId.packageFqName)
        for (frag in frags) {
            if (frag is DeserializedPackageFragment) {
                found = frag.classDataFinder.findClassData(classId)
                // Stops at the first non-null hit, so fragment order decides which ClassData wins
                // when several fragments know the id.
                if (found != null) break
            }
        }
        return found
    }

    /**
     * Only kinds 6 and 10 log the failure; for any other kind the error is dropped without effect.
     */
    override fun onError(error: UMSError?) {
        when (kind) {
            6-> Logger2.debug((target as OnlineWidgetsFragment2).logTag, "startShare::onFailure")
            10-> {
                val fragment = target as DiaryNoteFragment2
                Logger2.verbose(fragment.logTag, String.format("showChooseNoteSubjectDialog::onFailure: %s", error))
            }
        }
    }

    /**
     * Kind 3 deletes a dataset, 6 starts a share, 8 applies an author filter, and every other kind
     * sets the subject of a diary note.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            3->{
                val fragment = target as VitalsDatasetFragment
                // The result is the deletion reason the user supplied; it is copied into
                // dto.Reason below.
                val reason = result as String
                val datasetId = fragment.actualDataset?.actualId
                // Returning here happens before showProgress, so no progress indicator is left on
                // screen.
                if (datasetId == null) {
                    Logger2.verbose(fragment.logTag, "deleteDataset:: WARN: missing actual dataset id")
                    return
                }
                androidx.savedstate.SavedStateHelpers.logInfo("deleteDataset: actualDatasetId: %s", 1, fragment.logTag, arrayOf<Any?>(datasetId))
                val vtActivity = fragment.vtActivity
                if (vtActivity == null) {
                    Logger2.verbose(fragment.logTag, "deleteDataset:: WARN: activity is null")
                    return
                }
                // A locked patient cannot have datasets deleted
                if (!vtActivity.canEditPatient(fragment.currentPatient!!)) {
                    val format: String = fragment.getString(2131951908)
                    ToastUtils.showMessage(vtActivity, String.format(format, fragment.getString(2131952500)))
                    return
                }
                // Local failures below are reported with code -999, and a missing HTTP client with
                // code 500, so callers can tell them apart from server errors.
                fragment.showProgress()
                val patientId: String = fragment.currentPatient!!.patientId
                Logger2.debug(vtActivity.logTag, "getVTPatientActualDataset:: call")
                val vtModule = vtActivity.vtModule
                if (vtModule == null) {
                    Logger2.warn(vtActivity.logTag, "getVTPatientActualDataset:: WARN: module is null")
                    vtActivity.onDatasetDeleted(patientId, datasetId, null, ErrorInfo("Module not available", -999))
                    return
                }
                Logger2.warn(vtModule.logTag, "deleteVTPatientDataset:: call")
                val userId = vtModule.getUserId()
                // A length of zero or less means the user id is empty; the module is told the
                // delete failed with an empty string as result.
                if (userId.length <= 0) {
                    Logger2.warn(vtModule.logTag, "deleteVTPatientDataset::ERR: user ID is empty")
                    vtModule.onDatasetDeleted(patientId, datasetId, "", CodedError("User not found", -999, "User not found"))
                    return
                }
                val dto = DeletingDatasetDTO()
                // The delete request carries no client identifier: the user module does not hold one.
                val clientIdentifier = ""
                dto.ClientIdentifier = clientIdentifier
                dto.UserId = userId
                dto.ActualId = datasetId
                dto.Reason = reason
                val apiService = vtModule.apiService
                if (apiService == null) {
                    Logger2.warn(vtModule.logTag, "deleteVTPatientDataset:: WARN: apiService is null")
                    vtModule.onDatasetDeleted(patientId, datasetId, null,
                        CodedError("ApiService not available", -999, "ApiService not available"))
                    return
                }
                if (apiService.module == null) {
                    Logger2.verbose(apiService.logTag, "deletePatientDataset: IVTApiListener is null")
                    return
                }
                val httpClient = apiService.httpClient
                if (httpClient == null) {
                    Logger2.verbose(apiService.logTag, "deletePatientDataset: httpClient is null")
                    val listener = apiService.module
                    if (listener != null) {
                        listener.onDatasetDeleted(patientId, dto.ActualId, null, CodedError("Http not configured", 500, null))
                    }
                    return
                }
                // For patientId "P7" the path is "/dataset/P7/delete", which is appended to
                // httpClient.baseUrl to form the full URL.
                val url = String.format("/dataset/%s/delete", patientId)
                Logger2.verbose(apiService.logTag, String.format("deletePatientDataset: requesting url %s", url))
                val headers = apiService.getHeaders()
                val networkRequest = ObjectCallback(String::class.java, 1)
                // The handler reads apiService.module again when the response arrives, so if the
                // module has been cleared by then the result is silently discarded.
                networkRequest.handler = Function2<Any?, Any?, Any?> { result, error ->
                    apiService.module?.onDatasetDeleted(patientId, dto.ActualId, result as String?, error as CodedError?)
                }
                try {
                    // Builds the DELETE request with the JSON body and enqueues it on the shared client
                    val mediaType = HttpClient.JSON_MEDIA_TYPE
                    val body = httpClient.serialize(dto).toRequestBody(mediaType)
                    val requestBuilder = Request.Builder()
                    requestBuilder.url(httpClient.baseUrl + url)
                    requestBuilder.method("DELETE", body)
                    // Every header value is cast to String; a non-String value throws inside the
                    // try and is reported through the catch below.
                    if (!headers.isEmpty()) {
                        for (key in headers.keys) {
                            requestBuilder.addHeader(key, headers[key] as String)
                        }
                    }
                    val request = requestBuilder.build()
                    val call = HttpClient.httpClient.newCall(request)
                    // The pending-call list is locked while the call is added, so any other code
                    // touching it must lock the same list to keep it consistent.
                    synchronized(httpClient.pendingCalls) {
                        httpClient.pendingCalls.add(call)
                    }
                    call.enqueue(CallbackDispatcher(0, httpClient, networkRequest))
                } catch (e: Throwable) {
                    val message = e.message
                    networkRequest.onResult(null, CodedError(message, -999, ""))
                    Logger2.error("e", "HttpClient:: delete: " + e.message)
                }
            }
            // Both olActivity and olModule are asserted non-null, so this branch throws if the
            // fragment is detached or the module is missing.
            6->{
                val fragment = target as OnlineWidgetsFragment2
                val olActivity: OLActivity = fragment.olActivity!!
                val module = olActivity.olModule!!
                val shareMode: Int = module.getShareMode()
                val tag11: String = fragment.logTag
                Logger2.verbose(
                    tag11, java.lang.String.format(
                        "startShare::onSuccess: shareMode=%d",
                        shareMode
                    )
                )
                val patientLabel: String =
                    AppUtils.buildPatientLabel(olActivity, module.selectedItem)
                val title: String = module.title ?: ""
                val identifier: String = module.identifier ?: ""
                val patientPageParams: HashMap<String, String> = AppUtils.buildPatientPageParams(
                    module.selectedItem,
                    fragment.currentPage
                )
                // The result is matched case-insensitively, so "share_link" also matches; any
                // other string or a non-String result does nothing.
                if (result is String) {
                    if ((result as String?).equals("SHARE_LINK", ignoreCase = true)) {
                        // Share mode 2 starts a link share with the patient label, title and
                        // identifier; any other mode sends only a query URL built from the title
                        // and page parameters as plain text.
                        if (shareMode == 2) {
                            ShareHelper.startLinkShare(
                                olActivity,
                                patientLabel,
                                title,
                                identifier,
                                patientPageParams
                            )
                        } else {
                            ShareHelper.sendText(
                                olActivity,
                                ShareHelper.buildQueryUrl(
                                    title,
                                    patientPageParams
                                )
                            )
                        }
                    } else if ((result as java.lang.String).equalsIgnoreCase("SHARE_IMG")) {
                        if (shareMode == 2) {
                            // The screenshot runs on a new thread; its boolean argument is true
                            // only in share mode 2, mirroring the link-share split above.
                            Thread(ScreenshotTask(fragment, true, 0)).start()
                        } else {
                            Thread(ScreenshotTask(fragment, false, 0)).start()
                        }
                    }
                }
            }
            8->{
                // The result must be a list of DiaryAuthor; the filter's author list must be a
                // mutable ArrayList, since it is cleared and refilled with the chosen ids.
                val authors = result as ArrayList<DiaryAuthor>
                val fragment = target as DiaryFilterFragment
                (fragment.filter.authors!! as ArrayList<String>).clear()
                for (author in authors) {
                    (fragment.filter.authors!! as ArrayList<String>).add(author.id)
                }
                Logger2.verbose(
                    fragment.logTag5, java.lang.String.format(
                        "dialogAuthorsHandler::onSuccess: %s", fragment.filter.authors
                    )
                )
                fragment.authorButton.refreshAppearance(!authors.isEmpty())
                // Example: choosing two authors presses the author button, which turns "show all"
                // off; choosing none unpresses it, and "show all" turns on only when the whole
                // filter is empty.
                if (fragment.authorButton.pressed) {
                    fragment.showAllButton.refreshAppearance(false)
                } else if (fragment.isFilterEmpty()) {
                    fragment.showAllButton.refreshAppearance(true)
                }
            }
            else->{
                // Kind 10 and any unlisted kind land here, so the target must be a
                // DiaryNoteFragment2.
                val fragment = target as DiaryNoteFragment2
                Logger2.verbose(
                    fragment.logTag, java.lang.String.format(
                        "showChooseNoteSubjectDialog::onSuccess: %s",
                        result
                    )
                )
                val diaryNote: DiaryNote? = fragment.note
                if (diaryNote != null) {
                    // For this branch the result must be a DateHeaderItem.
                    diaryNote.patient = result as DateHeaderItem
                }
                val subjectTextView = fragment.subjectTextView
                // Throws if the fragment has no note or the note has no patient, so this branch
                // expects an existing note.
                val upperCase: String = fragment.note?.patient!!.text.uppercase()
                subjectTextView.setText(upperCase)
                val note: DiaryNote? = fragment.note
                // The template is reloaded only for notes with locked2 set; other notes keep their
                // current content.
                if (note != null && note.locked2) {
                    fragment.loadTemplate()
                }
                fragment.updateValidationButtons()
                // Marking the note edited lets later checks treat the subject change as unsaved
                // work.
                fragment.isNoteEdited = true
            }
        }
    }

    /**
     * Kind 0 cancels the dataset screen, 4 finishes the hosting activity, 9 returns to the notes
     * list, and every other kind closes the dataset-add fragment of a VSActivity.
     */
    override public fun onConfirm() {
        when (kind) {
            0->(target as BaseDatasetFragment).cancelPressed()
            4->{
                val fragment = target as PatientsBaseFragment
                var act: Activity? = fragment.activity
                if ((act != null)) {
                    act.finish()
                }
            }
            9->{
                val fragment = target as DiaryNoteEditorFragment
                var act: DRActivity? = fragment.diaryActivity
                if (act != null) {
                    // Popping back to DomainItemsFragment before starting the notes fragment
                    // leaves the notes screen directly above it; chartData must be non-null or
                    // this throws.
                    act.popBackStackTo(DomainItemsFragment::class.java.getSimpleName())
                    act.startNotesFragment(fragment.chartData!!)
                }
            }
            else->{
                var act = target as VSActivity
                var fragment = act.datasetAddFragment
                if(fragment!=null){
                    fragment.dismiss()
                    // Clearing the reference after dismissing means a repeated confirm only logs a
                    // warning instead of dismissing twice.
                    act.datasetAddFragment = null
                    act.goBackSafely()
                }
                else Logger2.warn("VSActivity", "onBackPressed::onSuccess: WARN: no reference to add fragment")
            }
        }
    }

    /**
     * Ignores kind and the error itself: on failure the grid is still rendered, the list is made
     * VISIBLE (0) and the empty state GONE (8), so previously loaded values stay on screen.
     */
    override fun onError2(error: UMSError?) {
        val fragment = target as MicrobiologyFragment
        fragment.renderGrid()
        fragment.hideLoader()
        fragment.valuesRecyclerView.setVisibility(0)
        fragment.viewEmptyState.setVisibility(8)
        fragment.updateTimezoneAlert()
    }
}
