/*
 * Shows one patient's diary notes as a paged list grouped by day, and keeps that list in step with
 * server callbacks and push events. onCreateView wires the views, then fetches notes at once if
 * the activity's module already holds a snapshot for the patient, or asks the activity to create
 * one, after which onMetadataSaved calls fetchNotes. fetchNotes posts a paged request, and
 * onSnapshotLoaded turns each returned note DTO into a DiaryNote, appends it to fetchedNotes and
 * rebuilds rows with date header entries before refreshing the adapter. currentPage, fetchedNotes,
 * rows and the loader, list and retry views are shared by these steps: page 1 discards the notes
 * gathered so far, and reloadSnapshotAndNotes restarts the whole chain. Push events about other
 * patients are ignored, while events about this patient raise a dialog or patch notes in place.
 */
package app.diary.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.archive.Logger2
import app.callbacks3.UiCallback
import app.collections.ViewUtils as CommonUtils
import app.dialog.DialogType
import app.adapter.DiaryEntryAdapter
import app.cynelio.domain.ClickHandler
import app.diary.model2.AudioItem
import app.diary.model2.ColorTag
import app.diary.model2.DateHeaderItem
import app.diary.model2.DiaryMedia
import app.diary.model2.DiaryNote
import app.diary.model2.DiaryTag
import app.diary.model2.FileItem
import app.diary.model2.MediaType
import app.diary.model2.PictureItem
import app.ui.listeners.DiaryPermissions
import app.ui.util2.DateUtils2
import app.version3.DeepLinkParser
import app.vitals.datasets.DelegatingCallback
import app.vitals.datasets.CallbackHandler
import app.vitals.datasets.CallbackRouter
import app.vitals.datasets.CallbackDispatcher
import app.error.ServerError
import app.validation2.mapDiarySubject
import app.listeners2.CallbackDispatcher as ListenersCallbackDispatcher
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryConfigDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryFilterDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetadataDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNotesReqDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySearchDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySnapshotDTO
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.ui.DGMRetryButtonLayout
import com.dorsaza.commonlib.exception.CodedError
import com.dorsaza.commonlib.exception.UMSError
import core.DomainItemContainer
import app.diary.NoteRequestCallback
import app.diary.events.NoteEvent
import diarylisteners.DiaryEventListener
import state.MediaTypeResolver
import app.callbacks.ObjectCallback
import app.util.StringUtils2
import app.util.ToastUtils

/**
 * Receives diary callbacks from the base fragment (snapshot, metadata, config, note and media
 * results) and note push events through DiaryEventListener, and drives the list and view state
 * from them.
 */
class PatientNotesFragment : DiaryNoteFragment(), DiaryEventListener {
    lateinit var notesRecyclerView: RecyclerView
    lateinit var notesAdapter: DiaryEntryAdapter
    lateinit var layoutManager: LinearLayoutManager
    lateinit var viewEmptyState: View
    lateinit var loaderView: View
    lateinit var viewRetryButton: DGMRetryButtonLayout
    lateinit var titleText: AppCompatTextView
    lateinit var iconSXFiltersActive: View
    lateinit var iconDXFiltersActive: View
    lateinit var btnAddNote: View
    lateinit var diaryCustomNotesAnomalyPanel: View
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override val logTag: String = PatientNotesFragment::class.java.simpleName

    /**
     * The same list instance is handed to the adapter in onCreateView, so clearing or refilling it
     * and then calling notifyDataSetChanged is what changes the screen. It holds real notes plus
     * synthetic date header notes.
     */
    val rows: ArrayList<DiaryNote> = ArrayList<DiaryNote>()
    /**
     * Gathers converted notes across pages. It is cleared by reloadSnapshotAndNotes and when a
     * page-1 response with notes arrives, so later pages append to earlier ones.
     */
    val fetchedNotes: ArrayList<DiaryNote> = ArrayList<DiaryNote>()
    /**
     * One-based page number sent as Page in the request. It is also multiplied by pageSize to
     * decide whether more notes remain.
     */
    var currentPage: Int = 1
    val pageSize: Int = 10
    /**
     * Set after each non-empty page as Total > currentPage * pageSize. For example page 2 with
     * pageSize 10 and Total 25 gives 25 > 20, so true.
     */
    var moreItemsAvailable: Boolean = false
    /**
     * Reset to false at the end of every onSnapshotLoaded call, on the success, empty and error
     * paths alike.
     */
    var isLoading: Boolean = false

    /**
     * Copied from the activity's permission checker. A null value counts as no rights: the add
     * button stays hidden and all picture, audio and file attachments are disabled.
     */
    var permissions: DiaryPermissions? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Logger2.debug(logTag, "onCreateView")

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val patientNotesView = inflater.inflate(R.layout.fragment_notes, container, false)

        viewEmptyState = patientNotesView.findViewById(R.id.placeholder)
        loaderView = patientNotesView.findViewById(R.id.loader)
        notesRecyclerView = patientNotesView.findViewById<View>(R.id.notes_list) as RecyclerView
        titleText = patientNotesView.findViewById(R.id.title_text)
        iconSXFiltersActive = patientNotesView.findViewById(R.id.btn_get_filters_sxbutton)
        iconDXFiltersActive = patientNotesView.findViewById(R.id.btn_get_filters_dxbutton)
        // The retry layout is looked up inside the empty-state placeholder, so it can only be seen
        // while the placeholder is visible.
        viewRetryButton = viewEmptyState.findViewById(R.id.btn_retry)
        btnAddNote = patientNotesView.findViewById(R.id.btn_add_note)
        diaryCustomNotesAnomalyPanel = patientNotesView.findViewById(R.id.layout_anomaly)

        swipeRefreshLayout = patientNotesView.findViewById<View>(R.id.swipe_container) as SwipeRefreshLayout
        // Pull-to-refresh recreates the snapshot rather than just refetching, so the list is
        // rebuilt from page 1 against fresh server state.
        swipeRefreshLayout.setOnRefreshListener { this.reloadSnapshotAndNotes() }

        // The patient header is filled only when a patient is set. An anonymized service shows the
        // item through showItem, otherwise the patient is rendered with the activity's patient
        // format.
        if (this.patient != null) {
            this.dateView = com.google.android.material.datepicker.PatientHeader(patientNotesView)
            val dgmService = this.diaryActivity?.serviceHelper?.service!!
            if (dgmService.isAnonymized()) {
                this.dateView?.showItem(this.patient?.item,
                    this.diaryActivity?.serviceHelper?.service!!.isAnonymized()
                )
            } else {
                this.dateView?.showPatient(this.context, this.diaryActivity?.patientFormat, DomainItemContainer(this.patient?.item))
            }

            // Records a clinical log event carrying the patient code. The !! on the patient throws
            // if the item has no patient.
            DGMClinicalLogHelper.sendClinicalEvent(this.diaryActivity?.drModule,
                DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VIEWING_ONLINE_PAGE,
                String.format("patient code: %s", this.patient?.item?.patient!!.codeText))
        }

        this.viewRetryButton.setOnClickListener(CallbackHandler(11, this))

        this.permissions = this.diaryActivity?.permissionChecker

        // The adapter receives rows itself, not a copy, which is why onSnapshotLoaded rebuilds
        // rows in place.
        this.notesAdapter = DiaryEntryAdapter(this.rows)
        this.notesAdapter.activity = this.diaryActivity!!
        this.notesAdapter.listener = DelegatingCallback(11, this)

        this.layoutManager = LinearLayoutManager(this.activity)
        layoutManager.setOrientation(RecyclerView.VERTICAL)
        layoutManager.setAutoMeasureEnabled(true)

        notesRecyclerView.setLayoutManager(layoutManager)
        CommonUtils.setupRecyclerView(notesRecyclerView)
        notesRecyclerView.setHasFixedSize(false)
        notesRecyclerView.setAdapter(notesAdapter)

        notesRecyclerView.addOnScrollListener(NotesScrollListener(this))

        btnAddNote.setOnClickListener(ClickHandler(26, this))

        val diaryActivityData = this.diaryActivity
        if (diaryActivityData != null) {
            // A missing permission object or newEntry == false hides the add button. showNotesList
            // applies the same rule again each time the list is shown.
            if (this.permissions == null || this.permissions?.newEntry == false) {
                Logger2.debug(logTag, "onCreateView: DEBUG: user has no permission to add new note")
                this.btnAddNote.setVisibility(View.GONE)
            }
            // With a snapshot already known the notes are fetched directly. Otherwise creating one
            // leads to onMetadataSaved, which fetches the notes once the snapshot exists.
            if (this.diaryActivity?.drModule!!.hasSnapshot(patient!!.patientId)) {
                this.fetchNotes()
            } else {
                diaryActivityData.createPatientDiarySnapshot(patient!!.patientId)
            }
        }

        // The loader stays visible until a response arrives, because the request above answers
        // through an asynchronous callback.
        this.showLoader()

        // The configuration is requested here only while the service is active. If it is not,
        // onServiceBound requests it later when the module still has none.
        if (this.diaryActivity != null && this.diaryActivity?.isServiceActive() == true) {
            this.fetchDiaryConfiguration(this.patient!!.patientId, null)
        }

        if (this.diaryActivity == null || this.diaryActivity?.drModule == null) {
            return patientNotesView
        }

        val drModule = this.diaryActivity!!.drModule!!

        // Empties the module's attachment and pending-request lists each time the view is created.
        // Adding an empty list afterwards adds nothing.
        drModule.noteAttachments.clear()
        drModule.noteAttachments.addAll(ArrayList())

        drModule.pendingRequests.clear()
        drModule.pendingRequests.addAll(ArrayList())

        return patientNotesView
    }

    /**
     * Restarts the load chain: it resets to page 1, drops gathered notes and shows the loader,
     * then asks for a new snapshot. rows is not cleared here; it is rebuilt when onSnapshotLoaded
     * next receives notes, reached through onMetadataSaved and fetchNotes.
     */
    fun reloadSnapshotAndNotes() {
        Logger2.warn(logTag, "reloadSnapshotAndNotes")

        currentPage = 1
        this.showLoader()

        fetchedNotes.clear()

        if (this.diaryActivity == null) {
            return
        }

        this.diaryActivity?.createPatientDiarySnapshot(this.patient!!.patientId)
    }

    /**
     * Only delegates to the base class and logs the snapshot value.
     */
    override fun onMetadataLoaded(
        patientID: String,
        diarySnapshotGUID: String?,
        diaryMetadataDTO: DiaryMetadataDTO?,
        error: CodedError?
    ) {
        super.onMetadataLoaded(patientID, diarySnapshotGUID, diaryMetadataDTO, error)

        Logger2.debug(logTag, String.format("onGetPatientDiarySnapshot: Snapshot=%s", diaryMetadataDTO?.snapshot))
    }

    override fun onDiaryChanged() {}

    /**
     * The filter item is visible only when the adapter holds a non-empty configuration, which
     * onSnapshotLoaded sets. Before the first loaded page it stays hidden.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val diaryConfigDTO = this.notesAdapter.configDto
        val filterMenuItem: MenuItem? = menu.findItem(R.id.action_filter)

        if (filterMenuItem != null) {
            val isVisible = (diaryConfigDTO != null && !diaryConfigDTO.isEmpty())
            filterMenuItem.isVisible = isVisible
        }

        val editConfigMenuItem: MenuItem? = menu.findItem(R.id.action_edit_config)

        if (editConfigMenuItem != null) {
            editConfigMenuItem.isVisible = true
        }
    }

    /**
     * Filter opens DiaryFilterFragment for the same patient in the diary container and adds it to
     * the back stack, so back returns here. Edit config runs a full reload.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_filter) {
            val diaryActivityData = this.diaryActivity
            if (diaryActivityData != null) {
                val targetBedItem = this.patient!!
                val activityTag = diaryActivityData.logTag4
                Logger2.verbose(activityTag, "startFiltersFragment")
                if (diaryActivityData.drModule != null) {
                    diaryActivityData.syncDrawerToggle()
                    val supportFragmentManager: FragmentManager = diaryActivityData.supportFragmentManager
                    val filtersFragment: BaseDomainFragment = DiaryFilterFragment()
                    val simpleName = DiaryFilterFragment::class.java.simpleName
                    filtersFragment.patient = targetBedItem
                    // commit throws IllegalStateException once the activity has saved its state.
                    // The fallback commits anyway and accepts that the transaction may be lost if
                    // state is restored.
                    try {
                        supportFragmentManager.beginTransaction().replace(R.id.diary_fragment_container, filtersFragment, simpleName)
                            .addToBackStack(null).commit()
                    } catch (e: IllegalStateException) {
                        supportFragmentManager.beginTransaction().replace(R.id.diary_fragment_container, filtersFragment, simpleName)
                            .addToBackStack(null).commitAllowingStateLoss()
                        Logger2.warn(activityTag, "startFiltersFragment: WARN: fragment Pages: state loss!")
                    }
                }
            }
        } else if (item.itemId == R.id.action_edit_config) {
            reloadSnapshotAndNotes()
        }

        // The base class result is returned even for handled items, so this method does not itself
        // mark them as consumed.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs when the domain refresh completes. It asks the module registered as "Domain" whether
     * this patient's item has been invalidated, and if so shows an anomalies dialog with an OK
     * callback.
     */
    override fun onComplete() {
        Logger2.verbose(logTag, "onDomainRefresh")

        if (this.diaryActivity == null || this.patient == null) {
            return
        }

        val serviceHandle = this.diaryActivity?.drModule!!.serviceHolder
        val domainModuleBase = serviceHandle!!.getModule("Domain") as DomainModule
        val isDomainItemInvalidated = domainModuleBase.isDomainItemInvalidated(this.patient!!.item)
        androidx.savedstate.SavedStateHelpers.logInfo("onDomainRefresh: isDomainItemInvalidated=%s", 1, logTag, arrayOf<Any?>(isDomainItemInvalidated))
        if (isDomainItemInvalidated) {
            this.diaryActivity!!.connectionHelper.showOkDialog(getString(R.string.alert_anomalies_dialog_title),
                CallbackDispatcher(11, this))
        }
    }

    /**
     * Requests the configuration when the module holds none for this patient. A
     * NullPointerException from the !! checks (no module or no patient) is caught and only logged.
     */
    override fun onServiceBound() {
        super.onServiceBound()
        Logger2.verbose(logTag, "onServiceBound")

        try {
            val serviceHelper = this.diaryActivity?.drModule
            if (serviceHelper!!.getPatientConfig(this.patient!!.patientId) == null) {
                this.fetchDiaryConfiguration(this.patient!!.patientId, null)
            }
        } catch (e: NullPointerException) {
            Logger2.error(logTag, "onServiceBound: Module is null")
        }
    }

    /**
     * Builds the request for currentPage from the patient's snapshot GUID and the filter and
     * search saved in the activity's fileHelper, then posts it to
     * /api/diary/{patientId}/notes/{snapshotGuid}. The reply goes to a NoteRequestCallback built
     * with the api service, patient and snapshot. An empty GUID or a missing HTTP client is
     * reported at once through listener.onGetPatientNotes with codes 999 or 500.
     */
    fun fetchNotes() {
        val dmsDataProvider = this.diaryActivity
        val snapshotGuid: String = dmsDataProvider?.drModule!!.getSnapshot(this.patient!!.patientId)
        val page = this.currentPage
        val CurrentUID: String? = this.diaryActivity?.drModule?.getCurrentUserID()
        Logger2.debug(logTag, String.format("fetchNotes: page: %d, snapshot: %s, guid: %s",
            page, snapshotGuid, CurrentUID))

        // Empty DTOs stay in place when there is no activity, which makes the request unfiltered.
        var filter = DiaryFilterDTO()
        var search = DiarySearchDTO()

        if (this.diaryActivity != null) {
            val diaryFilters = this.diaryActivity!!.fileHelper
            androidx.savedstate.SavedStateHelpers.logInfo("fetchNotes: filters=%s", 1, logTag, arrayOf<Any?>(diaryFilters))
            filter = diaryFilters.getFilter(this.patient!!)
            search = diaryFilters.getSearch(this.patient!!)
        }

        // Both filter-active icons are shown when either the filter or the search is non-empty,
        // and both are hidden only when both are empty.
        if (filter.isEmpty() && search.isEmpty()) {
            this.iconSXFiltersActive.visibility = View.GONE
            this.iconDXFiltersActive.visibility = View.GONE
        } else {
            this.iconSXFiltersActive.visibility = View.VISIBLE
            this.iconDXFiltersActive.visibility = View.VISIBLE
        }

        val diaryNotesReqDTO = DiaryNotesReqDTO()

        diaryNotesReqDTO.Search = search
        diaryNotesReqDTO.Filter = filter

        diaryNotesReqDTO.Page = this.currentPage
        diaryNotesReqDTO.PageSize = this.pageSize

        // The loader appears only for page 1, so loading further pages keeps the existing list on
        // screen.
        if (this.currentPage == 1) {
            this.showLoader()
        }

        val diaryActivityData = this.diaryActivity
        if (diaryActivityData != null) {
            val patientID = this.patient!!.patientId

            val drModule = diaryActivityData.drModule
            if (drModule != null) {
                val apiService = drModule.apiService
                // A missing service or listener returns without any callback, so the loader shown
                // earlier stays visible.
                if (apiService == null) {
                    Logger2.warn(drModule.TAG, "getPatientNotes:: WARN: apiService is null")
                    return
                }
                if (apiService.listener == null) {
                    Logger2.warn(apiService.logTag, "getPatientNotes: WARN: IDRApiListener is null")
                    return
                }
                // An empty GUID means no usable snapshot. The error is fed back through the
                // listener instead of sending a request.
                if (snapshotGuid.length == 0) {
                    Logger2.warn(apiService.logTag, "getPatientNotes: WARN: invalid snapshot guid")
                    apiService.listener?.onGetPatientNotes(patientID, snapshotGuid, null,
                        CodedError("Invalid snapshot guid", 999, null))
                } else {
                    val httpClient = apiService.httpClient
                    if (httpClient != null) {
                        val url = String.format("/api/diary/%s/notes/%s", patientID, snapshotGuid)
                        androidx.savedstate.SavedStateHelpers.logInfo("getPatientNotes: requesting url %s", 1, apiService.logTag, arrayOf<Any?>(url))
                        androidx.savedstate.SavedStateHelpers.logInfo("getPatientNotes: request: %s", 1, apiService.logTag, arrayOf<Any?>(diaryNotesReqDTO))
                        val headers = apiService.headers
                        val apiCallback = NoteRequestCallback(apiService, patientID, snapshotGuid, 3)
                        // The response parser targets DiarySnapshotDTO and forwards the result to
                        // the NoteRequestCallback set as its handler.
                        val responseHandler = ObjectCallback(DiarySnapshotDTO::class.java, 0)
                        responseHandler.handler = apiCallback
                        httpClient.postWithParamsCallback(url, diaryNotesReqDTO, headers, responseHandler)
                        // Returning here means the lines below run only when the HTTP client is
                        // null.
                        return
                    }
                    Logger2.verbose(apiService.logTag, "getPatientNotes: httpClient is null")
                    apiService.listener?.onGetPatientNotes(patientID, snapshotGuid, null,
                        CodedError("Http not configured", 500, null))
                }
            } else {
                Logger2.warn(diaryActivityData.logTag4, "getPatientNotes::WARN module is null")
            }
        }
    }

    /**
     * Hides the list, the placeholder, the add button and the filter menu item, so nothing can be
     * used while a page loads.
     */
    fun showLoader() {
        loaderView.visibility = View.VISIBLE
        notesRecyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.GONE
        btnAddNote.visibility = View.GONE
        if (optionsMenu != null) {
            val filterMenuItem: MenuItem? = optionsMenu?.findItem(R.id.action_filter)
            if (filterMenuItem != null) {
                filterMenuItem.isVisible = false
            }
        }
    }

    /**
     * Shows the list and filter item and hides the loader, but leaves the placeholder as it was.
     * Error paths call showRetryState right after this to swap the list for the message.
     */
    fun showNotesList() {
        loaderView.visibility = View.GONE
        notesRecyclerView.visibility = View.VISIBLE
        if (optionsMenu != null) {
            val filterMenuItem: MenuItem? = optionsMenu?.findItem(R.id.action_filter)
            if (filterMenuItem != null) {
                filterMenuItem.isVisible = true
            }
        }

        btnAddNote.visibility =
            if (permissions != null && permissions?.newEntry == true) View.VISIBLE else View.GONE
    }

    /**
     * Rebinds every row so media and action states follow the new permissions.
     */
    override fun onPermissionsUpdated() {
        super.onPermissionsUpdated()

        this.notesAdapter.notifyDataSetChanged()
    }

    /**
     * Once the web API is configured, a snapshot is created if the module still has none for this
     * patient, which restarts the load chain.
     */
    override fun onWebApiConfigured() {
        super.onWebApiConfigured()

        if (!this.diaryActivity?.drModule!!.hasSnapshot(patient!!.patientId)) {
            Logger2.warn(logTag, "onWebApiConfigurationCompleted: reloading snapshot..")
            this.diaryActivity!!.createPatientDiarySnapshot(patient!!.patientId)
        }
    }

    /**
     * Hides the list and shows the placeholder and retry layout with the message. The retry button
     * itself appears only when showRetryButton is true: fetch errors pass true, while "no notes"
     * and snapshot-creation failures pass false.
     */
    fun showRetryState(errorMessage: String?, showRetryButton: Boolean) {
        notesRecyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.VISIBLE
        viewRetryButton.visibility = View.VISIBLE
        viewRetryButton.setErrorMsg(errorMessage)
        if (showRetryButton) {
            viewRetryButton.retryButton.visibility = View.VISIBLE
        }
        else {
            viewRetryButton.retryButton.visibility = View.GONE
        }
    }

    /**
     * Result of snapshot creation. It requests the configuration if missing, then fetches page
     * currentPage on success, or on error shows a network message with no retry button and hides
     * the filter item.
     */
    override fun onMetadataSaved(patientID: String, diaryMetadataDTO: DiaryMetadataDTO?, error: CodedError?) {
        super.onMetadataSaved(patientID, diaryMetadataDTO, error)

        Logger2.debug(logTag, String.format("onCreatePatientDiarySnapshot: Snapshot=%s", diaryMetadataDTO?.snapshot))

        if (this.diaryActivity?.drModule!!.getPatientConfig(patient!!.patientId) == null) {
            Logger2.warn(logTag, "onCreatePatientDiarySnapshot: WARN: missing patient configuration!")
            this.fetchDiaryConfiguration(patient!!.patientId, null)
        }

        if (error == null) {
            this.fetchNotes()
        } else {
            Logger2.warn(logTag, String.format("onCreatePatientDiarySnapshot: WARN: error=%s", error))
            // Called mainly to hide the loader; showRetryState next hides the list again.
            this.showNotesList()
            this.optionsMenu?.findItem(R.id.action_filter)?.isVisible = false
            this.showRetryState(this.context?.getString(R.string.messages_error_network_msg), false)
        }
    }

    /**
     * Handles one page of notes: it converts DTOs, merges them into fetchedNotes, rebuilds rows
     * with day headers, passes configuration to the adapter and updates moreItemsAvailable, or
     * shows the empty or error state.
     */
    override fun onSnapshotLoaded(patientId: String?, diarySnapshotGUID: String?, diarySnapshotDTO: DiarySnapshotDTO?, error: CodedError?) {
        super.onSnapshotLoaded(patientId, diarySnapshotGUID, diarySnapshotDTO, error)

        if (error == null) {
            val diaryMetadataDTO = this.diaryActivity?.drModule?.getPatientMetadata(this.patient!!.patientId)
            if (diaryMetadataDTO == null) {
                androidx.savedstate.SavedStateHelpers.logWarn("onGetPatientNotes: WARN: diaryMetadataDTO is null", 0, logTag, arrayOf<Any?>())
            }
            // The anomaly panel is shown only when stored metadata exists and flags custom notes
            // anomalies. Missing metadata hides it.
            if (diaryMetadataDTO != null && diaryMetadataDTO.customNotesAnomaly) {
                this.diaryCustomNotesAnomalyPanel.visibility = View.VISIBLE
            } else {
                this.diaryCustomNotesAnomalyPanel.visibility = View.GONE
            }

            // A successful response must carry a Notes list; the !! throws otherwise.
            val notes = diarySnapshotDTO!!.Notes!!
            if (notes.isNotEmpty()) {
                androidx.savedstate.SavedStateHelpers.logInfo("onGetPatientNotes: page: %d, diarySnapshot=%s", 2, logTag,
                    arrayOf<Any?>(this.currentPage, diarySnapshotDTO))
                // Page 1 replaces what was gathered before, so a reload or a delete does not leave
                // duplicate notes.
                if (this.currentPage == 1) {
                    this.fetchedNotes.clear()
                }

                val items = ArrayList<DiaryNote>()
                // Fields marked !! are required and throw if missing. Optional ones get defaults:
                // Type 0, readOnly only when IsReadOnly is true, an empty link string parsed for
                // the reminder, and edit time 0.
                for (noteDTO in diarySnapshotDTO.Notes!!) {
                    Logger2.verbose("i", String.format("fromDiaryNoteDTO: noteDTO=%s", noteDTO))
                    val dmsNote = DiaryNote()

                    dmsNote.id = noteDTO.ID!!
                    dmsNote.authorAbbrev = noteDTO.Author!!.Abbrev!!
                    dmsNote.patient = mapDiarySubject(noteDTO.Subject!!)
                    dmsNote.signature = noteDTO.Signature!!
                    dmsNote.relevant = noteDTO.Relevant!!
                    dmsNote.text = noteDTO.Text!!

                    dmsNote.status = MediaTypeResolver.fromValue(noteDTO.Status!!)
                    dmsNote.author = noteDTO.Author
                    dmsNote.type = noteDTO.Type ?: 0
                    dmsNote.readOnly = noteDTO.IsReadOnly == true
                    dmsNote.reminder = DeepLinkParser.parse(noteDTO.Link ?: "")

                    // Deletion details are copied one field at a time, and only those present, so
                    // the note keeps its defaults for any field that is absent.
                    val dinfo = noteDTO.DeletedInfo
                    if (dinfo != null) {
                        if (dinfo.DeletedTime != null) {
                            dmsNote.deletedTime = dinfo.DeletedTime!!
                        }
                        if (dinfo.DeletedBy != null) {
                            dmsNote.deletedBy = dinfo.DeletedBy!!
                        }
                        if (dinfo.Reason != null) {
                            dmsNote.deleteReason = dinfo.Reason!!
                        }
                    }

                    dmsNote.clinicalTime = noteDTO.ClinicalTimestamp!!
                    dmsNote.editTime = noteDTO.EditedTimestamp ?: 0
                    dmsNote.creationTime = noteDTO.CreationTimestamp!!

                    // Picture, audio and file media each become the matching item carrying the
                    // file name and the source media. Any other type is logged and dropped from
                    // the note.
                    noteDTO.Media?.forEach {
                        val dmsAttachmentItem: DiaryMedia?
                        val mediaType = MediaType.fromValue(it.type!!)
                        if (mediaType == MediaType.PICTURE) {
                            dmsAttachmentItem = PictureItem()
                            (dmsAttachmentItem as PictureItem).fileName = it.name
                        }
                        else if (mediaType == MediaType.AUDIO) {
                            dmsAttachmentItem = AudioItem()
                            (dmsAttachmentItem as AudioItem).fileName = it.name
                        }
                        else if (mediaType == MediaType.FILE) {
                            dmsAttachmentItem = FileItem()
                            (dmsAttachmentItem as FileItem).fileName = it.name
                        } else {
                            androidx.savedstate.SavedStateHelpers.logWarn("fromDiaryNoteDTO: cannot parse media type", 0, "i", arrayOf<Any?>())
                            dmsAttachmentItem = null
                        }
                        if (dmsAttachmentItem != null) {
                            dmsAttachmentItem.assignMedia(it)
                            dmsNote.media.add(dmsAttachmentItem)
                        }
                    }

                    // Tag ID, text and color are required; a missing Index becomes 0.
                    noteDTO.Tags?.forEach {
                        val dmsNoteTag = DiaryTag(it.ID!!, it.Index ?: 0, it.Tag!!, it.Color!!)
                        dmsNote.tags.add(dmsNoteTag)
                    }

                    // The category is required, because the !! on its id throws when Category is
                    // null. A missing index becomes 0.
                    val category = noteDTO.Category
                    dmsNote.owner = ColorTag(category?.id!!, category.index ?: 0,
                        category.name!!, category.color!!)

                    androidx.savedstate.SavedStateHelpers.logInfo("onGetPatientNotes: note=%s", 1, logTag, arrayOf<Any?>(dmsNote))

                    // Each attachment gets its full path from the context, then is disabled unless
                    // the matching view permission is set. Null permissions disable all three
                    // known kinds; any other kind stays enabled.
                    dmsNote.media.forEach {
                        val context = this.context

                        it.generateFullpath(context!!)

                        it.disabled = false
                        if (it.kind == MediaType.PICTURE) {
                            it.disabled = if (this.permissions == null || !this.permissions!!.imageView) true else false
                        } else if (it.kind == MediaType.AUDIO) {
                            it.disabled = if (this.permissions == null || !this.permissions!!.audioView) true else false
                        } else if (it.kind == MediaType.FILE) {
                            it.disabled = if (this.permissions == null || !this.permissions!!.docView) true else false
                        }
                    }

                    // A deep link is turned into an intent by the module registered under the
                    // link's provider, using the patient's bed and patient ids. Any exception, or
                    // a missing service helper, leaves the share intent null.
                    val noteDeeplink = dmsNote.reminder
                    if (noteDeeplink != null) {
                        var intent: Intent? = null
                        val serviceHelper = this.diaryActivity?.serviceHelper
                        if (serviceHelper != null) {
                            val itemBedId: String? = this.patient?.item?.getBedId()
                            val itemPatientId: String? = this.patient?.item?.getPatientId()
                            try {
                                val module = serviceHelper.service.moduleRegistry?.getModule(noteDeeplink.provider)
                                intent = module?.createModuleIntent(itemBedId,
                                    itemPatientId, noteDeeplink.path, noteDeeplink.query)
                            } catch (e: Exception) {
                                CommonUtils.logError("getModuleActionIntent:: ERR ", e.message, "o")
                                intent = null
                            }
                        }
                        dmsNote.shareIntent = intent
                    }

                    items.add(dmsNote)
                    this.fetchedNotes.add(dmsNote)
                }

                // Day label of the previous row; an empty value means no day has been seen yet.
                var currentDate: String = ""

                androidx.savedstate.SavedStateHelpers.logDebug("onGetPatientNotes: %d items", 1, logTag, arrayOf<Any?>(items.size))

                // rows is rebuilt from all of fetchedNotes on each page, so earlier pages stay and
                // the headers are worked out again over the whole list.
                this.rows.clear()

                if (this.rows.isNotEmpty()) {
                    currentDate = DateUtils2.formatDate(this.context,
                        this.rows.last().clinicalTime / 1000)
                }

                // Timestamps are divided by 1000 before being formatted as days. The first note
                // only sets currentDate; each later change of day inserts a header row first. For
                // example days A, A, B give rows A1, A2, header B, B1.
                for (note in this.fetchedNotes) {
                    val patientNoteDate = DateUtils2.formatDate(this.context, note.clinicalTime / 1000)
                    if (currentDate.length == 0) {
                        currentDate = patientNoteDate
                    } else if (StringUtils2.matches(currentDate, patientNoteDate, false) == false) {
                        // date separator row shown before the notes of a new day
                        val dNote = DiaryNote()
                        // A header is a DiaryNote flagged isDateHeader. Its patient field holds a
                        // DateHeaderItem with the day label, and it copies the clinical time of
                        // the note that follows it.
                        val dateHeaderWidget = DateHeaderItem(-1, 0, patientNoteDate)
                        dNote.patient = dateHeaderWidget
                        dNote.clinicalTime = note.clinicalTime
                        dNote.isDateHeader = true
                        this.rows.add(dNote)

                        currentDate = patientNoteDate
                    }
                    this.rows.add(note)
                }

                this.showNotesList()

                // The adapter gets both the snapshot metadata config and the patient config;
                // onCreateOptionsMenu reads configDto to decide whether the filter item is
                // visible.
                this.notesAdapter.metaDataConfig = diaryMetadataDTO?.config
                this.notesAdapter.configDto = this.diaryActivity?.drModule?.getPatientConfig(this.patient!!.patientId)

                androidx.savedstate.SavedStateHelpers.logDebug("onGetPatientNotes: configSnapshot: %s", 1, logTag, arrayOf<Any?>(this.notesAdapter.metaDataConfig))
                androidx.savedstate.SavedStateHelpers.logDebug("onGetPatientNotes: configPatient: %s", 1, logTag, arrayOf<Any?>(this.notesAdapter.configDto))

                this.notesAdapter.notifyDataSetChanged()

                // Number of notes the pages up to now could hold, compared with the server Total
                // to decide whether another page exists.
                val loadedItems = (this.currentPage * this.pageSize)
                this.moreItemsAvailable = (diarySnapshotDTO.Total!! > loadedItems)
            } else {
                // When the response holds no notes, the list is replaced by the no-notes message
                // without a retry button.
                Logger2.verbose(logTag, String.format("onGetPatientNotes: No notes found"))
                this.showNotesList()
                this.showRetryState(this.context?.getString(R.string.module_diary_msg_no_notes_found), false)
            }
        } else {
            Logger2.warn(logTag, String.format("onGetPatientNotes: WARN: error=%s", error))
            this.showNotesList()

            val errorMessage: String? = error.message
            val errorCode: Int = error.code

            // A 401 error shows an OK-only dialog, and any other error shows the retry state with
            // its button. If the dialog call yields null, for example with no activity or
            // connection helper, the retry state is shown as well.
            val dialogResult = if (errorCode == 401) {
                this.diaryActivity?.connectionHelper?.showOkOnlyDialog(
                    DialogType.OK_ONLY,
                    this.getString(R.string.dialog_error_generic_error_title),
                    this.getString(R.string.dialog_button_ok),
                    ListenersCallbackDispatcher(11, this)
                )
            } else {
                this.showRetryState(errorMessage, true)
            }
            if (dialogResult == null) {
                this.showRetryState(errorMessage, true)
            }
        }

        // Cleared on every path, so the next page can be requested whatever the outcome.
        this.isLoading = false
    }

    /**
     * Result of this client's own add request. Only failures are reported, with a dialog; success
     * leaves the list as it is.
     */
    override fun onNoteAdded(requestID: String?, newNote: DiaryNoteDTO?, error: CodedError?) {
        super.onNoteAdded(requestID, newNote, error)

        if (error != null) {
            this.diaryActivity?.connectionHelper?.showOkDialog(getString(R.string.module_diary_add_note_error_message), null)
        }
    }

    /**
     * A delete pushed for this patient prompts a dialog whose callback takes over the follow-up.
     * Events for other patients are ignored, and errors are only logged.
     */
    override fun onNoteDeleted(event: NoteEvent?, e: ServerError?) {
        super.onNoteDeleted(event, e)
        if (e != null) {
            Logger2.error(logTag, String.format("onNotifyNoteDeleted: ERR: %s", e.formatMessage()))
        }
        else if (event != null && event.patientId == this.patient!!.patientId) {
            this.diaryActivity?.connectionHelper?.showOkDialog(getString(R.string.module_diary_notes_updated_message),
                UiCallback(13, this))
        }
    }

    /**
     * Same handling as the delete event, except that a different callback follows the dialog.
     */
    override fun onNoteEdited(event: NoteEvent?, e: ServerError?) {
        super.onNoteEdited(event, e)
        if (e != null) {
            Logger2.error(logTag, String.format("onNotifyNoteEdited: ERR: %s", e.formatMessage()))
        }
        else if (event != null && event.patientId == this.patient!!.patientId) {
            this.diaryActivity?.connectionHelper?.showOkDialog(getString(R.string.module_diary_notes_updated_message),
                CallbackRouter(9, this))
        }
    }

    /**
     * A note added for this patient is announced with the same dialog and callback as a delete.
     */
    override fun onNoteAdded(event: NoteEvent?, e: ServerError?) {
        super.onNoteAdded(event, e)
        if (e != null) {
            Logger2.error(logTag, String.format("onNotifyNoteAdded: ERR: %s", e.formatMessage()))
        }
        else if (event != null && event.patientId == this.patient!!.patientId) {
            this.diaryActivity?.connectionHelper?.showOkDialog(getString(R.string.module_diary_notes_updated_message),
                UiCallback(13, this))
        }
    }

    /**
     * Only the relevance flag changes, so matching notes are patched in place. rows holds the same
     * objects as fetchedNotes, so a redraw shows the change without a refetch.
     */
    override fun onNoteRelevantUpdated(event: NoteEvent?, e: ServerError?) {
        super.onNoteRelevantUpdated(event, e)
        if (e != null) {
            Logger2.error(logTag, String.format("onNotifyNoteRelevantUpdated: ERR: %s", e.formatMessage()))
        }
        else if (event != null && event.patientId == this.patient!!.patientId) {
            val notes = this.fetchedNotes.filter {
                it.id == event.id
            }
            if (notes.isNotEmpty()) {
                notes.forEach {
                    it.relevant = event.relevant
                }
                this.notesAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Only logs module, snapshot and configuration state, and only while an options menu exists.
     * It never changes menu visibility itself.
     */
    override fun onConfigLoaded(patientId: String?, diaryConfigDTO: DiaryConfigDTO?, error: CodedError?) {
        super.onConfigLoaded(patientId, diaryConfigDTO, error)

        if (this.optionsMenu == null) {}
        else {
            Logger2.warn(logTag, String.format("onGetPatientCategoriesAndTags: module=%s, patientID: %s", this.diaryActivity?.drModule, patientId))

            val snapshot = this.diaryActivity?.drModule?.getPatientMetadata(patient!!.patientId)
            Logger2.warn(logTag, "onGetPatientCategoriesAndTags: snapshot=$snapshot")

            val config = this.diaryActivity?.drModule?.getPatientConfig(patient!!.patientId)
            Logger2.warn(logTag, "onGetPatientCategoriesAndTags: snapshot config=$config")

            val patientConfig = this.diaryActivity?.drModule?.getPatientConfig(patient!!.patientId)
            if (patientConfig == null || patientConfig.isEmpty()) {
                Logger2.warn(logTag, "onGetPatientCategoriesAndTags: WARN: missing snapshot configuration. Cannot enable filter menu item..")
            }
        }
    }

    /**
     * A successful delete on the server reloads from page 1, which also clears fetchedNotes when
     * the reply arrives. A failure is only logged.
     */
    override fun onNoteDeleted(dailyDiaryID: String?, diaryNoteDTO: DiaryNoteDTO?, error: CodedError?) {
        super.onNoteDeleted(dailyDiaryID, diaryNoteDTO, error)

        if (error != null) {
            Logger2.warn(logTag, String.format("onDeletePatientNote: WARN: %s", error.message))
        } else {
            // A successful delete reloads the list from the first page.
            this.currentPage = 1
            this.fetchNotes()
        }
    }

    /**
     * A failed full media download is shown to the user as a toast with the error message; success
     * needs no action here.
     */
    override fun onPatientNoteMediaDownloaded(
        dailyDiaryID: String?,
        mediaID: String?,
        error: UMSError?
    ) {
        super.onPatientNoteMediaDownloaded(dailyDiaryID, mediaID, error)

        if (error != null) {
            Logger2.verbose(logTag, String.format("onDownloadPatientNoteMedia: ERR: can not download mediaID: %s, patientID: %s", mediaID, dailyDiaryID))
            val diaryActivityData = this.diaryActivity
            if (diaryActivityData != null) {
                ToastUtils.showToast(diaryActivityData, error.message)
            }
        }
    }

    /**
     * After a thumbnail arrives, finds the note in rows that has exactly one attachment with that
     * media id, then finds that note's position among the adapter items by note id and refreshes
     * only that row.
     */
    override fun onPatientNoteMediaThumbDownloaded(
        dailyDiaryID: String?,
        mediaID: String?,
        error: UMSError?
    ) {
        super.onPatientNoteMediaThumbDownloaded(dailyDiaryID, mediaID, error)

        if (error != null) {
            androidx.savedstate.SavedStateHelpers.logWarn("onDownloadPatientNoteMediaThumb: WARN: mediaID=%s, error=%s", 2, logTag, arrayOf<Any?>(mediaID, error))
        } else {
            androidx.savedstate.SavedStateHelpers.logDebug("onDownloadPatientNoteMediaThumb: mediaID=%s  OK!", 1, logTag, arrayOf<Any?>(mediaID))

            var adapterRowIndex: Int = -1
            var updateRowIndex: Int = -1
            var noteToUpdate: DiaryNote? = null
            var index = 0
            for (item in rows) {
                val attachmentFinder = item.media.filter {
                    it.media!!.id == mediaID
                }
                if (attachmentFinder.size == 1) {
                    androidx.savedstate.SavedStateHelpers.logInfo("onDownloadPatientNoteMediaThumb: adapter row #%d, attachment=%s", 2, logTag,
                        arrayOf<Any?>(index, attachmentFinder[0]))
                    updateRowIndex = index
                    noteToUpdate = item
                    continue
                }
                index++
            }

            if (updateRowIndex >= 0 && noteToUpdate != null) {
                val adapter = this.notesAdapter
                val adapterTag = adapter.logTag
                Logger2.debug(adapterTag, "updateAttachmentViews")
                val adapterItems = adapter.items
                for (i in 0..adapterItems.size) {
                    if ((adapterItems[i] as DiaryNote).id == noteToUpdate.id) {
                        adapterRowIndex = i
                        break
                    }
                }
                androidx.savedstate.SavedStateHelpers.logDebug("updateAttachmentViews: update adapter row %d", 1, adapterTag, arrayOf<Any?>(adapterRowIndex))
                // notifyItemChanged rebinds just that position, so the new thumbnail appears
                // without redrawing the whole list.
                adapter.notifyItemChanged(adapterRowIndex)
            }
        }
    }
}
