/*
 * Routes many unrelated UI callbacks through one object: the constructor fixes an integer kind and
 * a target, and each callback casts target to the type that its branch for that kind expects. If
 * kind and target type do not match, the cast throws ClassCastException when the callback fires.
 * onLayoutReady, onClick and onUpdate switch on kind, and onClick hands kinds 15 and 16 to private
 * helpers. formatValue, onError2 and onRefresh ignore kind and always cast target to one fixed
 * type. Several click branches repeat the same flow: look up an indications service module, check
 * the patient, then start an intent.
 */
package app.chart

import alarms.TimeRangeDialog
import android.view.View
import androidx.savedstate.SavedStateHelpers
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.diary.dialogs.DeleteReasonDialog
import app.diary.dialogs.DiaryCategoryDialog
import app.diary.dialogs.SubjectSelectionDialog
import app.diary.ui.DiaryFragment
import app.diary.ui.DiaryNoteEditorFragment
import app.diary.ui.DiaryNoteFragment
import app.diary.ui.PatientNotesFragment
import app.dialog.ErrorCallback
import app.callbacks.ObjectCallback
import app.list.DiaryClickHandler
import app.archive.Logger2
import app.velrarel.LabelItem
import app.online.dialog.GridLabelDialog
import app.online.dialog.TextGridValueDialog
import app.online.pages.ApiResponseListener
import app.online.ui.DomainItemsFragment
import app.online.ui.IndicationsFragment
import app.online.ui.LaboratoryPageFragment
import app.online.ui.MicrobiologyFragment
import app.online.ui.OnlineDismissListener
import app.online.ui.OnlineWidgetsFragment2
import app.online.ui.PatientPagesFragment
import app.online.ui.WidgetDialogDismissListener
import app.ui.attachment.DiaryNoteHolder
import app.ui.grid.GridSelection
import app.ui.grid.GridWidgetView
import app.ui.util2.DateUtils2
import app.ui.util2.LayoutCallback
import app.ui.util2.UpdateListener
import app.vitals.datasets.DatasetRunnable
import app.vitals.datasets.PatientListFragment
import app.vitals.row.VitalRow
import app.vitals.datasets.VitalsBaseFragment3
import app.vitals.datasets.VitalsDatasetFragment
import app.vitals.datasets.VitalsHistoryFragment
import app.model4.PlaybackSession
import app.vitals.row.EditTextRow
import app.vitals.row.ParameterRow
import chartdata.ChartDataSet
import app.diary.model.DomainItem
import app.diary.ui.DomainItemsFragment as DiaryDomainItemsFragment
import com.github.mikephil.charting.charts.LineChart
import formatter.LineValueFormatter
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import app.diary.model2.ColorTag as DRNoteCategory
import app.diary.model2.DiaryMedia
import com.dorsaza.app.digistatmobile.modules.diary.ui.note.DRRowNoteAttachmentsUI
import com.dorsaza.app.digistatmobile.modules.indications.INModule
import app.diary.model.RequestFilter
import app.diary.model.SpecimenTimestamp
import app.diary.model.TimedValue
import app.diary.model.WidgetPatientData
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientMicroDetailsDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientMicroDetailsRequestDTO
import com.dorsaza.app.digistatmobile.modules.vitals.ui.VTMediaDetailsUI
import com.dorsaza.commonlib.IGenericClickListener
import com.dorsaza.commonlib.exception.CodedError
import com.dorsaza.commonlib.exception.UMSError
import java.util.TimeZone

/**
 * Shared listener whose behaviour depends on [kind]; [target] is the object it acts on.
 */
class DispatchListener(
    val kind: Int,
    val target: Any?
) : LineValueFormatter,
    IGenericClickListener,
    UpdateListener,
    ErrorCallback,
    LayoutCallback,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Fixes kind to 18 and ignores view. Kind 18 has no branch of its own in onLayoutReady, so
     * that method's else branch, which expects a DiaryNoteEditorFragment, handles it.
     */
    constructor(self: DiaryNoteEditorFragment,
                @Suppress("UNUSED_PARAMETER") view: View)
        : this(18, self)

    /**
     * Ignores both parameters and kind, and returns the left-axis minimum of the target chart. Any
     * instance used as a formatter must therefore hold a LineChart as target.
     */
    override fun formatValue(
        dataSet: ChartDataSet,
        chart: LineChart
    ): Float = (target as LineChart).axisLeft.axisMinimum

    override fun onLayoutReady() {
        when (kind) {
            // Kind 3 shows the title container. It shows the add-dataset button only when the
            // fragment is not locked, and the safe calls skip either view if it is null.
            3 -> {
                SavedStateHelpers.logInfo("RecyclerView::onNotifyLayoutComplete", 0, "o", arrayOf())
                val self = target as VitalsHistoryFragment
                val container = self.titleContainer
                container?.visibility = View.VISIBLE
                // When the fragment is locked, the add button keeps whatever visibility it already
                // had.
                if (!self.isLocked()) {
                    val addBtn = self.addDatasetButton
                    addBtn?.visibility = View.VISIBLE
                }
            }
            // Kind 8 only logs the rendered item. It changes nothing on screen.
            8 -> {
                val self = target as ParameterRow
                Logger2.verbose(self.TAG,
                    String.format("onRowRendered: item=%s", self.item))
            }
            else -> {
                // Every kind other than 3 and 8 ends up here, including 18 from the secondary
                // constructor, so target must be a DiaryNoteEditorFragment. The branch only logs
                // the editor's size.
                SavedStateHelpers.logInfo("onNotifyLayoutComplete", 0, "h", arrayOf())
                val self = target as DiaryNoteEditorFragment
                val width = self.htmlTextEditor.width
                SavedStateHelpers.logDebug("initNoteLayout: editor size: %dx%d", 2, "h",
                    arrayOf(width, self.htmlTextEditor.height))
            }
        }
    }

    override fun onClick(item: Any?) {
        when (kind) {
            1 -> {
                for (fragment in (target as DRActivity).fragments2) {
                    if (fragment is DiaryFragment) {
                        fragment.javaClass
                    }
                }
            }
            2 -> {
                // Kind 2 returns without effect when the activity or its module is null. It starts
                // an intent only if the indications module is found, is enabled, has an intent
                // target, the patient is present, and the patient code has an indication. Kinds 11
                // and 17 repeat this flow with a different activity and patient source.
                val self = target as VitalsBaseFragment3
                val activity = self.vtActivity ?: return
                val module = activity.vtModule ?: return
                // A null serviceHolder makes this lookup null, which skips the whole block.
                val serviceModule = module.serviceHolder?.getModule("INDICATIONSMOBILE")
                if (serviceModule != null && serviceModule is INModule) {
                    val indicationsModule = serviceModule
                    if (indicationsModule.isEnabled() && indicationsModule.intentTarget != null) {
                        val patient = self.currentPatient
                        if (patient != null && patient.hasPatient()) {
                            val patientRef: String = patient.patientCode
                            if (indicationsModule.hasIndicationForPatient(patientRef)) {
                                // The indication check above uses the patient code, but the intent
                                // is built from the bed id and patient id.
                                val intent = serviceModule.createLaunchIntent(
                                    patient.bedId, patient.patientId)
                                activity.startIntentSafely(intent)
                            }
                        }
                    }
                }
            }
            // Every entry with a patient whose patient id equals the clicked item starts a fragment,
            // so duplicate ids start more than one.
            4 -> {
                // Entries without a patient are skipped before patientId is read. item is compared
                // with equals, so it must be the id value itself and not the list entry.
                val self = target as PatientListFragment
                // The activity is checked once here and read again with a safe call inside the
                // loop.
                if (self.vtActivity != null) {
                    for (state in self.filteredPatients) {
                        if (state.hasPatient() && state.patientId!! == item) {
                            self.vtActivity?.showPatientDatasets(state)
                        }
                    }
                }
            }
            6 -> {
                // Kind 6 takes the row and timestamp indexes from the adapter's last recorded
                // click, not from item. Only the timestamp and the value itself come from the
                // clicked TimedValue. Any other item type is only logged.
                val self = target as GridWidgetView
                SavedStateHelpers.logDebug("onItemClickListener::onClick: %s", 1, self.TAG, arrayOf(item))
                if (item is TimedValue) {
                    val adapter = self.valuesAdapter
                    val selectedPosition = adapter.lastClickedRowIndex
                    val selectedIndex = adapter.lastClickedTimestampIndex
                    val ts = item.timestamp
                    // This needs lastClickedRowIndex to be a valid index into labels, so the
                    // adapter must record the click before this callback runs.
                    val gridLabel = self.gridData.labels[selectedPosition]
                    Logger2.debug(self.TAG, String.format(
                        "onItemClickListener::onClick: {gridMode} rowIndex=%d, ts=%d, tsIndex=%d, gridLabel=%s",
                        selectedPosition, ts, selectedIndex, gridLabel))
                    val selection = GridSelection()
                    selection.label = gridLabel
                    selection.timedValue = item
                    selection.timestamp = ts
                    selection.index = selectedIndex
                    // The assembled selection is forwarded to the view's own click listener. That
                    // listener decides what the click does.
                    self.itemClickListener.onClick(selection)
                } else {
                    SavedStateHelpers.logWarn("onItemClickListener::onClick: WARN: wrong type! it=%s", 1,
                        self.TAG, arrayOf(item))
                }
            }
            7 -> {
                // Kind 7 passes the clicked item to the binding's onSuccess. It then dismisses the
                // dialog, even when binding is null and no result is delivered.
                val self = target as TimeRangeDialog
                Logger2.verbose(TimeRangeDialog::class.java.simpleName,
                    String.format("timerangesAdapter::onClick: %s", item))
                self.binding?.onSuccess(item)
                self.dismiss()
            }
            11 -> {
                // Kind 11 follows the kind 2 indications flow, but takes the activity from
                // olActivity and olModule and the patient from olItem.
                val self = target as IndicationsFragment
                val activity = self.olActivity ?: return
                val module = activity.olModule ?: return
                val serviceModule = module.serviceHolder?.getModule("INDICATIONSMOBILE")
                if (serviceModule != null && serviceModule is INModule) {
                    val indicationsModule = serviceModule
                    if (indicationsModule.isEnabled() && indicationsModule.intentTarget != null) {
                        val patient = self.olItem
                        if (patient != null && patient.hasPatient()) {
                            val patientRef: String = patient.patientCode
                            if (indicationsModule.hasIndicationForPatient(patientRef)) {
                                val intent = serviceModule.createLaunchIntent(
                                    patient.bedId, patient.patientId)
                                activity.startIntentSafely(intent)
                            }
                        }
                    }
                }
            }
            12 -> {
                val self = target as PatientPagesFragment
                // This cast has no type check, unlike kinds 6 and 14, so any item other than a
                // DomainItem throws here.
                val page = item as DomainItem
                Logger2.verbose(PatientPagesFragment::class.java.simpleName, String.format(
                    "onClick: page=%s", page))
                // The loader is shown before the activity check, so it appears even when no
                // request is sent. When the activity exists, showLoader runs a second time.
                self.showLoader()
                val pageId = page.pageId
                // The page callback is assigned before requestPageWidgets is called, so it is
                // already in place when the request starts.
                self.pagesCallback = DiaryClickHandler(6, self, page)
                val activity = self.olActivity
                if (activity != null) {
                    self.showLoader()
                    activity.requestPageWidgets(pageId)
                }
            }
            13 -> {
                // Kind 13 matches on patient id like kind 4, but searches filteredItems and starts
                // the pages fragment for each match.
                val self = target as DomainItemsFragment
                if (self.olActivity != null) {
                    for (pageResult in self.filteredItems) {
                        if (pageResult.hasPatient() && pageResult.patientId!! == item) {
                            self.olActivity?.startPagesFragment(pageResult)
                        }
                    }
                }
            }
            14 -> {
                val self = target as OnlineWidgetsFragment2
                Logger2.debug(self.logTag,
                    String.format("onItemClickListener::onClick: %s", item))
                if (item is GridSelection) {
                    // onServiceBound acts as a one-dialog guard. This branch only ever sets it to
                    // true, so later clicks are refused until other code clears it.
                    if (self.onServiceBound) {
                        SavedStateHelpers.logWarn("onItemClickListener: dialog already shown", 0, self.logTag, arrayOf())
                    } else {
                        self.onServiceBound = true
                        val activity = self.activity!!
                        // Assumes the first widget holds the patient data and that activity and
                        // patientHolder are non-null. The cast or the !! throws otherwise.
                        val patientData = self.widgets[0] as WidgetPatientData
                        val patient = self.patientHolder!!
                        val dialog = TextGridValueDialog(
                            activity, item, patientData, patient)
                        // The dialog is stored in validationDialog before it is shown, and it is
                        // shown through that field.
                        self.validationDialog = dialog
                        val listener = WidgetDialogDismissListener(self, 1)
                        dialog.setOnDismissListener(listener)
                        self.validationDialog!!.show()
                    }
                } else {
                    SavedStateHelpers.logWarn("onItemClickListener::onClick: WARN: wrong type! it=%s", 1,
                        self.logTag, arrayOf(item))
                }
            }
            15 -> {
                // Kinds 15 and 16 are long enough to live in private helpers. Both helpers still
                // cast target themselves.
                onClick_15(item)
            }
            16 -> {
                onClick_16(item)
            }
            17 -> {
                // Kind 17 is the kind 2 indications flow again, reading diaryActivity, drModule
                // and the fragment's patient.
                val self = target as DiaryNoteFragment
                val activity = self.diaryActivity ?: return
                val module = activity.drModule ?: return
                val serviceModule = module.serviceHolder?.getModule("INDICATIONSMOBILE")
                if (serviceModule != null && serviceModule is INModule) {
                    val indicationsModule = serviceModule
                    if (indicationsModule.isEnabled() && indicationsModule.intentTarget != null) {
                        val patient = self.patient
                        if (patient != null && patient.hasPatient()) {
                            val patientRef: String = patient.patientCode
                            if (indicationsModule.hasIndicationForPatient(patientRef)) {
                                val intent = serviceModule.createLaunchIntent(
                                    patient.bedId, patient.patientId)
                                activity.startIntentSafely(intent)
                            }
                        }
                    }
                }
            }
            20 -> {
                // Kind 20 logs the id and then matches it like kind 4. It searches allItems rather
                // than a filtered list and starts the notes fragment for each match.
                val self = target as DiaryDomainItemsFragment
                Logger2.debug(self.logTag, String.format(
                    "onClick: patientID=%s", item))
                if (self.diaryActivity != null) {
                    for (chartData in self.allItems) {
                        if (chartData.hasPatient() && chartData.patientId!! == item) {
                            self.diaryActivity?.startNotesFragment(chartData)
                        }
                    }
                }
            }
            21 -> {
                // Kind 21 ignores any item that is not a PlaybackSession, without logging. A
                // matching session is forwarded to the target's listener if one is set.
                if (item is PlaybackSession) {
                    val self = target as VTMediaDetailsUI
                    val session = item
                    Logger2.verbose(self.logTag, String.format(
                        "itemClick: %s %s", session.displayType, session.label))
                    self.listener?.onClick(item)
                }
            }
            22 -> {
                val self = target as DiaryCategoryDialog
                Logger2.verbose(DiaryCategoryDialog::class.java.simpleName, "onClick::categoryAdapter")
                // The cast throws for any item that is not a DRNoteCategory. The dialog is
                // dismissed after the callback, even when categoryCallback is null.
                val category = item as DRNoteCategory
                self.categoryCallback?.onSuccess(category)
                self.dismiss()
            }
            23 -> {
                val self = target as DeleteReasonDialog
                Logger2.verbose(DeleteReasonDialog::class.java.simpleName, "deleteReasonAdapter::onClick")
                // The chosen reason's text goes into the edit field and then a click on the
                // confirm button is simulated. The button's own handler then runs with this
                // reason, exactly as if the user had typed it.
                self.newDeleteReasonEditText.setText(item.toString())
                self.confirmButton.performClick()
            }
            24 -> {
                val self = target as SubjectSelectionDialog
                Logger2.verbose(SubjectSelectionDialog::class.java.simpleName, String.format(
                    "subjectsAdapter::onClick: %s", item))
                // The preference subscriber is removed before the selection is reported and the
                // dialog is dismissed.
                self.activity.drPreferences.removeOnChangeSubscriber(self.changeListener)
                self.listener?.onSuccess(item)
                self.dismiss()
            }
            25 -> {
                if (item is DiaryMedia) {
                    val self = target as DiaryNoteHolder
                    // Kind 25 opens the media with position -1. Items that are not DiaryMedia are
                    // ignored.
                    self.noteListener?.onOpenAttachment(-1, item)
                }
            }
            else -> {
                // Every kind without its own branch lands here. Only DiaryMedia items are handled;
                // media marked disabled is logged and not opened, and any other media goes to the
                // target's attachment listener.
                if (item is DiaryMedia) {
                    val self = target as DRRowNoteAttachmentsUI
                    val media = item
                    Logger2.verbose(DRRowNoteAttachmentsUI::class.java.simpleName, String.format(
                        "openAttachment: %s %s", media.kind, media.filePath))
                    if (media.disabled) {
                        Logger2.warn(DRRowNoteAttachmentsUI::class.java.simpleName,
                            "openAttachment: WARN: cannot open. Type blocked by permissions")
                    } else {
                        self.attachmnetClickListener.onClick(item)
                    }
                }
            }
        }
    }

    /**
     * Ignores the error and kind. It posts DatasetRunnable(self, 1) to the UI thread, and posts
     * nothing if vtActivity is null.
     */
    override fun onError2(error: UMSError?) {
        val self = target as VitalsDatasetFragment
        Logger2.verbose(self.logTag,
            "_renderDataset::RenderCompleteListener::onCompleted  --- is ui thread")
        self.vtActivity?.runOnUiThread(DatasetRunnable(self, 1))
    }

    override fun onRefresh() {
        val self = target as PatientNotesFragment
        Logger2.verbose(self.logTag,
            "onCreateView::swipeToRefreshPanel::OnRefreshListener")
        // The refresh spinner is turned off as soon as reloadSnapshotAndNotes returns. It does not
        // wait for any later result.
        self.reloadSnapshotAndNotes()
        self.swipeRefreshLayout.setRefreshing(false)
    }

    override fun onUpdate() {
        when (kind) {
            9 -> {
                val self = target as VitalRow
                var value = self.valueInput!!.text.toString()
                if (value.length > 0) {
                    val ordinal = self.item!!.displayType.ordinal
                    // Every comma is replaced, so "1,2,3" becomes "1.2.3". That string then fails
                    // the parse below and is dropped.
                    if ((ordinal == 1 || ordinal == 8) && value.contains(",", false)) {
                        value = value.replace(',', '.')
                    }
                    try {
                        // Parsing only validates the text. The string itself, not the parsed
                        // Double, is passed to requestSubitem.
                        if (value.toDoubleOrNull() != null) {
                            val builder = self.getBuilder()
                            if (builder != null) {
                                builder.requestSubitem(self.item!!.id!!, value)
                            }
                        }
                    } catch (e: Exception) {
                        // errors while storing the typed value are ignored
                    }
                }
            }
            else -> {
                // Every kind other than 9 recomputes the score with false. It returns silently
                // when the row has no builder or the builder has no fragment.
                val self = target as EditTextRow
                val builder = self.builder ?: return
                val fragment = builder.fragment ?: return
                fragment.forceCalculateScore(false)
            }
        }
    }

    /**
     * Handles laboratory clicks in two modes, guarded by dialogShown. A TimedValue is a grid click
     * that uses valuesAdapter's last row and timestamp indexes. A LabelItem is a list click that
     * uses listModeAdapter's last timestamp and index. Either mode opens a GridLabelDialog; other
     * item types are only logged.
     */
    private fun onClick_15(item: Any?) {
        val self = target as LaboratoryPageFragment
        Logger2.debug(self.logTag, String.format(
            "onItemClickListener::onClick: %s", item))
        if (self.dialogShown) {
            SavedStateHelpers.logWarn("onItemClickListener: dialog already shown", 0, self.logTag, arrayOf())
            return
        }
        // gridData is read once and serves both the grid label lookup and the list-mode datapoint
        // lookup.
        val velraRel = self.gridData
        if (item is TimedValue) {
            val selectedPosition = self.valuesAdapter.lastClickedRowIndex
            val selectedIndex = self.valuesAdapter.lastClickedTimestampIndex
            val ts = item.timestamp
            val gridLabel = velraRel.labels[selectedPosition]
            SavedStateHelpers.logDebug("onItemClickListener::onClick: {gridMode} rowIndex=%d, ts=%d, tsIndex=%d, gridLabel=%s",
                4, self.logTag, arrayOf(selectedPosition, ts, selectedIndex, gridLabel))
            // The guard is set before the dialog is built, so a second click during construction
            // is refused.
            self.dialogShown = true
            val activity = self.activity!!
            val dialog = GridLabelDialog(
                activity, gridLabel, item, ts, selectedIndex)
            val listener = OnlineDismissListener(self, 2)
            dialog.setOnDismissListener(listener)
            dialog.show()
        } else if (item is LabelItem) {
            SavedStateHelpers.logDebug("onItemClickListener::onClick: {listMode} ts=%d#%d, item=%s",
                3, self.logTag,
                arrayOf(self.listModeAdapter.lastTimestamp,
                self.listModeAdapter.lastIndex, item))
            val labelItem = item
            // Header rows return before the guard is set, so clicking a header never blocks later
            // clicks.
            if (labelItem.header) return
            val ts = self.listModeAdapter.lastTimestamp
            val index = self.listModeAdapter.lastIndex
            // Datapoints are found by timestamp, index and the label's subtitle. This mode needs a
            // non-empty result whose first element is a TimedValue, otherwise the indexing or cast
            // below throws.
            val dataPoints = velraRel.getDatapointsByTimestamp(ts, index, labelItem.subtitle)
            self.dialogShown = true
            val activity = self.activity!!
            val datapoint = dataPoints[0] as TimedValue
            val dialog = GridLabelDialog(
                activity, labelItem, datapoint, ts, index)
            // List mode passes 0 to the dismiss listener, while grid mode passes 2.
            val listener = OnlineDismissListener(self, 0)
            dialog.setOnDismissListener(listener)
            dialog.show()
        } else {
            SavedStateHelpers.logWarn("onItemClickListener::onClick: WARN: wrong type! it=%s", 1,
                self.logTag, arrayOf(item))
        }
    }

    /**
     * Builds a microbiology details request from the clicked specimen and the grid's request
     * filter, then posts it through the online module's API service. Items that are not
     * SpecimenTimestamp are ignored without logging.
     */
    private fun onClick_16(item: Any?) {
        val self = target as MicrobiologyFragment
        Logger2.debug(self.logTag, String.format(
            "onItemClickListener::onClick: %s", item))
        if (item is SpecimenTimestamp) {
            val requestDto = PatientMicroDetailsRequestDTO()
            // A missing or non-numeric patient id becomes 0. A non-numeric specimen id is treated
            // the same way further down.
            val patientId = self.olItem?.patientId?.toIntOrNull() ?: 0
            requestDto.patientID = patientId
            // The timestamp is divided by 1000 before the zone shift, so 90000 becomes 90.
            val timestamp = item.timestampUtc / 1000
            // The value is shifted by the device's default time zone and then formatted with a
            // pattern that writes a literal Z suffix.
            val dateStr: String = DateUtils2.formatUtc(
                DateUtils2.shiftToZone(
                    timestamp, TimeZone.getDefault()),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            requestDto.collectionDateUtc = dateStr
            val request = self.gridData
            // The RequestFilter fields map onto the DTO by position: startIndex to parameterID,
            // count to specimenFieldID, flags to examFieldID, then title, format, filter, enabled
            // and showHeader to the remaining options.
            val url = request.url as RequestFilter
            requestDto.parameterID = url.startIndex
            requestDto.dshId = item.sequence
            val specimenId = item.specId.toIntOrNull() ?: 0
            requestDto.specimenID = specimenId
            requestDto.specimenFieldID = url.count
            requestDto.examFieldID = url.flags
            requestDto.codeForGermIdentified = url.title
            requestDto.resultCodesToExclude = url.format
            requestDto.resultStatusDefinitive = url.filter
            requestDto.hideEmptyResults = url.enabled
            requestDto.useDatetimeAsUtc = url.showHeader
            val activity = self.olActivity
            if (activity != null) {
                self.olItem?.patientId?.toIntOrNull()
                val olModule = activity.olModule
                if (olModule != null) {
                    val apiService = olModule.apiService
                    if (apiService != null) {
                        val language = olModule.getQuareriaLanguage()
                        // When the API service has no olModule listener, only a log line is
                        // written. No request is sent and no callback fires.
                        if (apiService.olModule == null) {
                            Logger2.verbose(
                                apiService.logTag,
                                "getPatientMicrobiologyDetails: IOLApiListener is null")
                        } else {
                            val httpClient = apiService.httpClient
                            if (httpClient != null) {
                                val urlBase = "/api/${apiService.apiSegment}/online/patientMicroDetails/?"
                                // The base already ends in "?", so the final URI has the form
                                // ".../patientMicroDetails/?&Language=xx", with the language as
                                // the only query value.
                                val uri = String.format("%s&Language=%s", urlBase, language)
                                Logger2.debug(
                                    apiService.logTag,
                                    String.format(
                                        "getPatientMicrobiologyDetails: requesting url %s",
                                        uri))
                                // The response is decoded as PatientMicroDetailsDTO, and the
                                // decoded result is handed to an ApiResponseListener bound to the
                                // API service.
                                val handler = ApiResponseListener(apiService, 4)
                                val callback = ObjectCallback(PatientMicroDetailsDTO::class.java, 2)
                                callback.handler = handler
                                httpClient.post(uri, requestDto, callback)
                            } else {
                                // Without an HTTP client, the listener still receives a null
                                // result and a CodedError with code 500, so the caller gets a
                                // reply instead of silence.
                                Logger2.warn(
                                    apiService.logTag, "getPatientMicrobiologyDetails: _httpClient is null")
                                val wsListener = apiService.olModule
                                wsListener?.onPatientMicroDetailsResponse(
                                    null,
                                    CodedError("Http not configured", 500, null))
                            }
                        }
                    } else {
                        Logger2.warn(
                            olModule.logTag,
                            "getPatientMicrobiologyDetails::WARN: mobjApiService is null ")
                    }
                }
                // The loader is shown whenever the activity exists, even when the module or API
                // service is missing and no request went out.
                self.loaderView.visibility = View.VISIBLE
            } else {
                // Without an online activity, only a warning is logged and the loader is left as
                // it was.
                Logger2.warn(
                    self.logTag, "onItemClickListener:: WARN: olActivity is null")
            }
        }
    }
}
