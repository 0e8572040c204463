/*
 * Shows the saved versions of one diary note for one patient, next to the note itself.
 * onCreateView binds the views, fills the patient header and sets up both a holder for the current
 * note and an adapter over historyItems, then calls fetchHistory. fetchHistory switches to a
 * loader and sends an HTTP request; the parsed reply reaches onNoteHistoryLoaded, which turns each
 * version DTO into a ClinicalTime entry, keeps every version after the first in historyItems and
 * shows the list, or shows an error or empty state. Matching add, edit and delete events, and an
 * invalidated domain item, open an OK dialog that navigates back. Thumbnail callbacks find the
 * matching history row and refresh it.
 */
package app.diary.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers

import app.adapter.NoteAdapter
import app.adapter.NoteListener
import app.archive.Logger2
import app.collections.setupListView as setupRecyclerView
import app.error.ServerError
import app.ui.attachment.DiaryNoteHolder
import app.validation2.mapDiarySubject
import app.version3.DeepLinkParser
import app.diary.model2.AttachmentMediaType
import app.diary.model2.AudioItem
import app.diary.model2.ClinicalTime
import app.diary.model2.ColorTag
import app.diary.model2.DiaryEntry
import app.diary.model2.DiaryMedia
import app.diary.model2.DiaryNote
import app.diary.model2.DiaryTag
import app.diary.model2.FileItem
import app.diary.model2.PictureItem
import core.DomainItemContainer

import com.google.android.material.datepicker.PatientHeader

import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetadataDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteHistoryDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteVersionDTO
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.ui.DGMRetryButtonLayout
import com.dorsaza.commonlib.exception.CodedError
import com.dorsaza.commonlib.exception.UMSError
import app.dialog.ConfirmCallback

import app.diary.events.NoteEvent
import app.callbacks.ObjectCallback
import functions.Function2
import state.MediaTypeResolver
import state.RelevanceLevel
import utils.ToastUtils

class NoteHistoryFragment : DiaryNoteFragment() {

    lateinit var noteHistoryRecyclerView: RecyclerView
    /**
     * Created in onCreateView over historyItems; that list is refilled in place by
     * onNoteHistoryLoaded, which then notifies this adapter.
     */
    lateinit var notesHistoryAdapter: NoteAdapter
    lateinit var layoutManager: LinearLayoutManager
    lateinit var viewEmptyState: View
    lateinit var loaderView: View
    lateinit var viewRetryButton: DGMRetryButtonLayout
    lateinit var currentNoteVersionContainer: View
    /**
     * Holder for the note itself, shown in currentNoteVersionContainer above the list of older
     * versions.
     */
    var noteView: DiaryNoteHolder? = null

    /**
     * The note whose history is shown; fetchHistory dereferences it with !!, and its id is
     * compared with the ids of add, edit and delete events.
     */
    var note: DiaryNote? = null

    override val logTag: String = NoteHistoryFragment::class.java.simpleName

    /**
     * Backing list for notesHistoryAdapter; cleared and refilled on every load, and scanned when a
     * thumbnail finishes downloading.
     */
    val historyItems = ArrayList<DiaryEntry>()

    /**
     * Shared by noteView and the adapter, so an attachment refresh for an item id from either one
     * is forwarded to the history adapter.
     */
    val listener = object : NoteListener {
        override fun updateAttachmentViews(itemId: Long) {
            notesHistoryAdapter.updateAttachmentViews(itemId)
        }
    }

    /**
     * The base class handles the event first; errors are only logged. The && chain short-circuits,
     * so patient!! is evaluated only once note and event are non-null. Example: event patientId
     * equal to this patient's and id 42 with note.id 42 opens the closing dialog; id 43 does
     * nothing.
     */
    override fun onNoteDeleted(event: NoteEvent?, error: ServerError?) {
        super.onNoteDeleted(event, error)
        if (error != null) {
            Logger2.error(logTag, "onNotifyNoteDeleted: ERR: ${error.formatMessage()}")
            return
        }
        if (note != null && event != null && event.patientId == patient!!.patientId && event.id == note!!.id) {
            closeFragment()
        }
    }

    /**
     * After a domain refresh, asks the module registered as "Domain" whether this patient's item
     * was invalidated; if so, an OK dialog leaves the screen. Nothing happens when the activity or
     * patient is null.
     */
    override fun onComplete() {
        Logger2.verbose(logTag, "onDomainRefresh")
        val drActivity = diaryActivity
        if (drActivity != null && patient != null) {
            val module = drActivity.drModule!!.serviceHolder!!.getModule("Domain") as DomainModule
            val isDomainItemInvalidated = module.isDomainItemInvalidated(patient!!.item)
            SavedStateHelpers.logInfo("onDomainRefresh: isDomainItemInvalidated=%s", 1, logTag, arrayOf<Any?>(isDomainItemInvalidated))
            if (isDomainItemInvalidated) {
                diaryActivity!!.connectionHelper.showOkDialog(getString(R.string.domain_item_invalidated_message), onOk {
                    activity?.onBackPressed()
                })
            }
        }
    }

    /**
     * Views are bound before anything else because fetchHistory, called last, changes their
     * visibility; the adapter is attached before the request so a fast reply has a target.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Logger2.debug(logTag, "onCreateView: note=$note")
        val view = inflater.inflate(R.layout.fragment_diary_note_history, container, false)
        viewEmptyState = view.findViewById(R.id.view_empty_state)
        loaderView = view.findViewById(R.id.loader_view)
        noteHistoryRecyclerView = view.findViewById<View>(R.id.rv_diary_history_notes) as RecyclerView
        viewRetryButton = viewEmptyState.findViewById(R.id.retry_button_layout)
        currentNoteVersionContainer = view.findViewById(R.id.note_view_container)

        // The header and the clinical viewing event are produced only when a patient is set; with
        // an anonymized service the header shows the raw item instead of formatted patient
        // details.
        if (patient != null) {
            dateView = PatientHeader(view)
            val service = diaryActivity?.serviceHelper?.service!!
            if (service.isAnonymized()) {
                dateView?.showItem(patient?.item, diaryActivity?.serviceHelper?.service!!.isAnonymized())
            } else {
                dateView?.showPatient(context, diaryActivity?.patientFormat, DomainItemContainer(patient?.item))
            }

            // SEND CLINICAL EVENT
            DGMClinicalLogHelper.sendClinicalEvent(
                diaryActivity?.drModule,
                DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VIEWING_DIARY_NOTE_HISTORY,
                "patient code: ${patient?.item?.patient!!.codeText}, note id: ${note?.id}"
            )
        }

        // Retry sends the request again; fetchHistory first resets the screen to the loading
        // state.
        viewRetryButton.setOnClickListener {
            fetchHistory()
        }

        // INITIALIZE CURRENT NOTE LAYOUT HERE
        noteView = DiaryNoteHolder(view)
        // The holder gets the patient's metadata config only when metadata exists; otherwise it
        // keeps its own default.
        diaryActivity?.drModule?.getPatientMetadata(patient!!.patientId)?.let {
            noteView?.metaConfig = it.config
        }
        noteView?.noteListener = listener
        // INITIALIZE HISTORICAL NOTE VERSIONS RECYCLER VIEW
        notesHistoryAdapter = NoteAdapter(historyItems)
        // Throws a NullPointerException here when no diary activity is attached, before the
        // adapter is configured.
        diaryActivity!!
        val metadata: DiaryMetadataDTO? =
            diaryActivity?.drModule?.getPatientMetadata(patient!!.patientId)
        // Without metadata the adapter gets neither metadata nor patient config, and only a
        // warning is logged.
        if (metadata == null) {
            Logger2.warn(logTag, "onCreateView: WARN! diaryMetadataDTO is null!")
        } else {
            notesHistoryAdapter.metaData = metadata.config
            notesHistoryAdapter.diaryPatientConfig =
                diaryActivity?.drModule?.getPatientConfig(patient!!.patientId)
        }
        notesHistoryAdapter.listener = listener

        layoutManager = LinearLayoutManager(this.activity)
        layoutManager.orientation = RecyclerView.VERTICAL
        // setHasFixedSize(false) lets the RecyclerView measure itself again when its contents
        // change after the history loads.
        layoutManager.isAutoMeasureEnabled = true
        noteHistoryRecyclerView.layoutManager = layoutManager
        noteHistoryRecyclerView.setupRecyclerView()
        noteHistoryRecyclerView.setHasFixedSize(false)
        noteHistoryRecyclerView.adapter = notesHistoryAdapter

        fetchHistory()

        return view
    }

    /**
     * Same matching rule as onNoteDeleted: an event for this patient and this note id closes the
     * screen through the same dialog.
     */
    override fun onNoteAdded(event: NoteEvent?, error: ServerError?) {
        super.onNoteAdded(event, error)
        if (error != null) {
            Logger2.error(logTag, "onNotifyNoteAdded: ERR: ${error.formatMessage()}")
            return
        }
        if (note != null && event != null && event.patientId == patient!!.patientId && event.id == note!!.id) {
            closeFragment()
        }
    }

    /**
     * Same matching rule as onNoteDeleted; an edit of the shown note also closes the screen.
     */
    override fun onNoteEdited(event: NoteEvent?, error: ServerError?) {
        super.onNoteEdited(event, error)
        if (error != null) {
            Logger2.error(logTag, "onNotifyNoteEdited: ERR: ${error.formatMessage()}")
            return
        }
        if (note != null && event != null && event.patientId == patient!!.patientId && event.id == note!!.id) {
            closeFragment()
        }
    }

    /**
     * Leaves viewEmptyState alone; fetchHistory hides it before each request, and showErrorState
     * may show it again afterwards.
     */
    fun hideLoaderAndShowContent() {
        loaderView.visibility = View.GONE
        noteHistoryRecyclerView.visibility = View.VISIBLE
        currentNoteVersionContainer.visibility = View.VISIBLE
    }

    /**
     * Hides only the list; the loader and the current-note container keep their state. The retry
     * button is shown only when the caller passes true, as for a failed request, and hidden for an
     * empty history.
     */
    fun showErrorState(error: String?, showRetryButton: Boolean) {
        noteHistoryRecyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.VISIBLE
        viewRetryButton.visibility = View.VISIBLE
        viewRetryButton.setErrorMsg(error)
        if (showRetryButton) {
            viewRetryButton.retryButton.visibility = View.VISIBLE
        } else {
            viewRetryButton.retryButton.visibility = View.GONE
        }
    }

    /**
     * Resets the screen to loading, then sends GET /api/diary/{patientId}/note/history/{noteId}.
     * Example: patient "123" and note id 7 give "/api/diary/123/note/history/7". The reply arrives
     * later through apiListener.onGetPatientNoteHistory. When the activity, module, apiService or
     * listener is missing, nothing is sent and the loader stays visible.
     */
    fun fetchHistory() {
        Logger2.verbose(logTag, "fetchHistory")
        loaderView.visibility = View.VISIBLE
        noteHistoryRecyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.GONE
        currentNoteVersionContainer.visibility = View.GONE

        val drActivity = diaryActivity
        if (drActivity != null) {
            val patientID = patient!!.patientId
            val noteID = note!!.id.toString()
            val module = drActivity.drModule
            if (module != null) {
                val apiService = module.apiService
                // Without an apiService, or without a listener to receive the reply, the request
                // is not sent.
                if (apiService == null) {
                    Logger2.warn(module.TAG, "getPatientNoteHistory:: WARN: apiService is null")
                    return
                }
                if (apiService.apiListener == null) {
                    Logger2.verbose(apiService.logTag, "getPatientNoteHistory: IDRApiListener is null")
                    return
                }
                val httpClient = apiService.httpClient
                if (httpClient != null) {
                    val url = String.format("/api/diary/%s/note/history/%s", patientID, noteID)
                    SavedStateHelpers.logInfo("getPatientNoteHistory: requesting url %s", 1, apiService.logTag, arrayOf<Any?>(url))
                    val headers = apiService.headers
                    // The callback parses the response body into DiaryNoteHistoryDTO; its handler
                    // casts result and error and passes both to the listener along with the
                    // patient and note ids.
                    val handler = ObjectCallback(DiaryNoteHistoryDTO::class.java, 0)
                    handler.handler = Function2<Any?, Any?, Any?> { result, error ->
                        apiService.apiListener?.onGetPatientNoteHistory(patientID, noteID, result as DiaryNoteHistoryDTO?, error as CodedError?)
                    }
                    httpClient.getWithParams(url, headers, handler)
                    return
                }
                // Without an HTTP client, the listener at once receives a CodedError with code 500
                // and no result, instead of a request being sent.
                Logger2.verbose(apiService.logTag, "getPatientNoteHistory: httpClient is null")
                apiService.apiListener?.onGetPatientNoteHistory(
                    patientID, noteID, null, CodedError("Http not configured", 500, null)
                )
            } else {
                Logger2.warn(drActivity.logTag, "getPatientNoteHistory::WARN module is null")
            }
        }
    }

    /**
     * Wraps a lambda as a ConfirmCallback so the OK dialogs can run it on confirm; dialog errors
     * are ignored.
     */
    private fun onOk(action: () -> Unit): ConfirmCallback = object : ConfirmCallback {
        override fun onConfirm() = action()
        override fun onError(error: UMSError?) {}
    }

    /**
     * Used by the add, edit and delete handlers alike, and always shows the note-deleted message
     * before going back.
     */
    fun closeFragment() {
        Logger2.verbose(logTag, "closeFragment")
        diaryActivity?.connectionHelper?.showOkDialog(getString(R.string.note_has_been_deleted_message), onOk {
            activity?.onBackPressed()
        })
    }

    /**
     * Fetches once the service is bound; a NullPointerException from the !! dereferences of
     * patient or note is caught and logged, and any other exception propagates.
     */
    override fun onServiceBound() {
        super.onServiceBound()
        Logger2.verbose(logTag, "onServiceBound")
        try {
            fetchHistory()
        } catch (ex: NullPointerException) {
            Logger2.error(logTag, "Module is null")
        }
    }

    /**
     * On error, shows the error with a retry button and a toast. With no error, result and its
     * Versions must be non-null or !! throws. An empty version list shows the content area, then
     * an empty-state message without retry.
     */
    override fun onNoteHistoryLoaded(
        patientId: String?,
        noteId: String?,
        result: DiaryNoteHistoryDTO?,
        error: CodedError?
    ) {
        super.onNoteHistoryLoaded(patientId, noteId, result, error)
        if (error != null ) {
            Logger2.warn(logTag, "onPatientNoteHistory: WARN: error=${error.message}")
            showErrorState(error.message, true)
            diaryActivity?.let { ToastUtils.showToast(it, error.message) }
            return
        }
        val rawNoteHistory: List<DiaryNoteVersionDTO> = result!!.Versions!!
        if (rawNoteHistory.isEmpty()) {
            Logger2.verbose(logTag, "onPatientNoteHistory: No versions found")
            hideLoaderAndShowContent()
            showErrorState(context?.getString(R.string.empty_history_note_error), false)
            return
        }
        val entryTag = "k"
        val history = ArrayList<DiaryEntry>()
        result.Versions!!.forEach {
            Logger2.verbose(entryTag, "fromDiaryNoteVersionDTO: noteDTO=$it")
            // Each version becomes a ClinicalTime; the entry's own media list is fetched once and
            // filled in place below.
            val note = ClinicalTime()
            val media = note.media

            note.author = it.Author
            // A missing signature or text becomes an empty string, and a missing link is parsed
            // from an empty string.
            note.title = it.Signature ?: ""
            it.Subject?.let { subject ->
                note.patient = mapDiarySubject(subject)
            }

            note.text = it.Text ?: ""

            note.reminder = DeepLinkParser.parse(it.Link ?: "")
            it.Status?.let { status ->
                note.status = MediaTypeResolver.fromValue(status)
            }
            it.Type?.let { noteType ->
                note.relevance = RelevanceLevel.fromValue(noteType)
            }
            // -1L marks a missing clinical or edit timestamp.
            note.clinicalTime = it.ClinicalTimestamp ?: -1L
            note.editTime = it.EditedTimestamp ?: -1L

            // Each media type must be non-null. Pictures, audio and files become items carrying
            // the file name and the original media DTO; any other type is logged and dropped.
            it.Media?.let { mediaDTO ->
                mediaDTO.forEach { mediaItem ->
                    val mediaType = AttachmentMediaType.fromType(mediaItem.type!!)
                    val item = if (mediaType == AttachmentMediaType.PICTURE) {
                        PictureItem().also {
                            it.fileName = mediaItem.name
                        }
                    } else if (mediaType == AttachmentMediaType.AUDIO) {
                        AudioItem().also {
                            it.fileName = mediaItem.name
                        }
                    } else if (mediaType == AttachmentMediaType.FILE) {
                        FileItem().also {
                            it.fileName = mediaItem.name
                        }
                    } else {
                        SavedStateHelpers.logWarn("fromDiaryNoteDTO: cannot parse media type", 0, entryTag, arrayOf<Any?>())
                        null
                    }

                    if (item != null) {
                        item.media = mediaItem
                        media.add(item)
                    }
                }
            }
            // Tag ID, text and color are required (!!); a missing index defaults to 0.
            it.Tags?.let { tagDTO ->
                tagDTO.forEach { tag ->
                    note.tags.add(DiaryTag(tag.ID!!, tag.Index ?: 0, tag.Tag!!, tag.Color!!))
                }
            }
            // Category and its id, name and color are required (!!); a missing index defaults to
            // 0.
            note.owner = ColorTag(
                it.Category!!.id!!, it.Category!!.index ?: 0, it.Category!!.name!!, it.Category!!.color!!
            )
            SavedStateHelpers.logInfo("onGetPatientNotes: note=%s", 1, logTag, arrayOf<Any?>(this.note))
            // Full paths are generated with context!!, so the fragment must still be attached when
            // the reply arrives.
            media.forEach { attachment ->
                attachment.generateFullpath(context!!)
            }
            history.add(note)
        }

        SavedStateHelpers.logDebug("onNoteHistoryReceived: found %d", 1, logTag, arrayOf<Any?>(history.size))
        // The first parsed version is left out of historyItems and the rest are appended in order.
        // Example: 3 versions put versions 1 and 2 into the list; a single version leaves the list
        // empty.
        historyItems.clear()
        if (history.size > 0) {
            val currentVersion = history[0]
            if (history.size > 1) {
                historyItems.addAll(history.subList(1, history.size))
            }
        }

        // The holder is laid out from the fragment's note field.
        if (noteView != null) {
            noteView!!.initLayout(note!!)
        }

        // Content is shown and the adapter notified in both branches; an empty list only adds a
        // warning to the log.
        hideLoaderAndShowContent()
        if (historyItems.isNotEmpty()) {
            notesHistoryAdapter.notifyDataSetChanged()
        } else {
            Logger2.warn(logTag, "onNoteHistoryReceived: WARN! No items in history list")
            notesHistoryAdapter.notifyDataSetChanged()
        }
    }

    /**
     * A non-null downloadedFile is treated as the failure, and its message is shown as a toast;
     * success needs no action here.
     */
    override fun onPatientNoteMediaDownloaded(
        patientId: String?,
        mediaID: String?,
        downloadedFile: UMSError?
    ) {
        super.onPatientNoteMediaDownloaded(patientId, mediaID, downloadedFile)
        if (downloadedFile != null) {
            Logger2.verbose(logTag, "onDownloadPatientNoteMedia: ERR: can not download mediaID:" +
                    " $mediaID, patientID: $patientId")
            diaryActivity?.let {
                ToastUtils.showToast(it, downloadedFile.message)
            }
        }
    }

    /**
     * On success, scans historyItems for an entry where exactly one attachment has a media id
     * equal to mediaID, where each attachment is cast to DiaryMedia and its media is required;
     * zero or several matches skip the entry. The matching entry is then located in the adapter by
     * uuid, and only that row is notified.
     */
    override fun onPatientNoteMediaThumbDownloaded(
        patientID: String?,
        mediaID: String?,
        error: UMSError?
    ) {
        super.onPatientNoteMediaThumbDownloaded(patientID, mediaID, error)
        if (error == null) {
            SavedStateHelpers.logDebug("onDownloadPatientNoteMediaThumb: mediaID=%s  OK!", 1, logTag, arrayOf<Any?>(mediaID))
            var adapterRowIndex = -1
            var adapterRowNote: DiaryEntry? = null
            var index = 0
            for (entry in historyItems) {
                val attachment = entry.media.filter {
                    (it as DiaryMedia).media!!.id.toString() == mediaID
                }
                if (attachment.size == 1) {
                    SavedStateHelpers.logInfo("onDownloadPatientNoteMediaThumb: adapter row #%d, attachment=%s", 2, logTag,
                        arrayOf<Any?>(index, attachment[0]))
                    adapterRowIndex = index
                    adapterRowNote = entry
                    continue
                }
                index++
            }
            val rowNote = adapterRowNote
            if (adapterRowIndex >= 0 && rowNote != null) {
                val adapter = notesHistoryAdapter
                val adapterTag = adapter.logTag
                Logger2.debug(adapterTag, "updateAttachmentViews")
                val items = adapter.items
                var position = -1
                // The row position comes from comparing uuids in the adapter's items, not from the
                // index counted during the scan.
                for (i in 0..items.size) {
                    if (items[i].uuid == rowNote.uuid) {
                        position = i
                        break
                    }
                }
                SavedStateHelpers.logDebug("updateAttachmentViews: update adapter row %d", 1, adapterTag, arrayOf<Any?>(position))
                adapter.notifyItemChanged(position)
            }
        } else {
            SavedStateHelpers.logWarn("onDownloadPatientNoteMediaThumb: WARN: mediaID=%s, error=%s", 2, logTag,
                arrayOf<Any?>(mediaID, error))
        }
    }

}
