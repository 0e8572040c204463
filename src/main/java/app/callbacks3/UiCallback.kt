/*
 * Routes the results of dialogs, confirmations, errors, barcode scans, audio events and grid loads
 * to one screen or object, chosen by the integer kind. Each callback method casts the untyped
 * target to the class that method and kind expect. It then updates that object's views or state. A
 * target of the wrong class is only found when the callback runs, as a ClassCastException.
 * setupPieChart stands apart: it fills a pie chart from device event counters and reads its
 * colours and labels from a ChartColors target.
 */
package app.callbacks3

import types.MediaType
import app.model4.PlaybackSession
import app.dataset.details.AudioPlayUpdateRunnable
import app.dataset.details.DatasetDetailsDialog
import audio.PlaybackListener
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.ralvenex.myco.barcodescanner.ScanListener
import com.ralvenex.myco.barcodescanner.ScanResult
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import formatter.PieValueFormatter
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity
import app.diary.model2.DiaryTag
import com.dorsaza.commonlib.exception.UMSError
import app.attachments.AttachmentTask
import app.attachments.AttachmentType
import app.attachments.AttachmentsController
import app.common.Defaults
import app.diary.ui.NoteHistoryFragment as DiaryNoteDetailFragment
import app.diary.ui.DiaryNoteFragment2
import app.diary.ui.PatientNotesFragment as DiaryNoteViewFragment
import app.diary.ui.DiaryFilterFragment
import app.diary.ui.PatientNotesFragment
import app.dialog.ConfirmCallback
import app.dialog.ErrorCallback
import app.dialog.ResultCallback
import app.velrarel.LabelItem
import app.adapter.TaggedClickListener
import app.archive.Logger2
import scansource.IdSourceType as InputSource
import app.mypatients.PatientSearchFragment
import androidx.fragment.app.Fragment as ParamsDetailFragment
import app.online.ui.LaboratoryPageFragment
import app.online.ui.MicrobiologyFragment
import app.dataset.details.MediaGridItemView
import app.prefs.AppPreferences
import app.stats.ChartColors
import app.stats.ChartSlice
import alarmstats.DeviceEvent
import app.util.ToastUtils
import app.ui.listener.ViewListener
import app.vitals.datasets.VTPatientDatasetsFragment
import app.vitals.datasets.BaseDatasetFragment
import app.vitals.datasets.VitalsHistoryFragment
import app.vitals.datasets.VitalsBaseFragment3
import okhttp3.Route
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TreeMap
import java.util.UUID

/**
 * Shared callback object: [kind] selects how the [target] screen is handled.
 */
class UiCallback constructor(
    val kind: Int,
    var target: Any?
) : ConfirmCallback, ScanListener, ErrorCallback, ResultCallback, ViewListener, PlaybackListener {

    /**
     * Kind-only construction picks the target: kind 5 gets null, kind 15 gets Defaults.TARGET, and
     * every other kind gets a fresh empty LinkedHashSet<Route>. removeRoute depends on that set.
     */
    constructor(kind: Int) : this(
        kind,
        when (kind) {
            5 -> null
            15 -> Defaults.TARGET
            else -> LinkedHashSet<Route>()
        }
    )

    private fun ignoreError(e: UMSError) {
        // unused
    }

    private fun skipError(e: UMSError) {
        // unused
    }

    private fun dropError(e: UMSError) {
        // unused
    }

    private fun discardError(e: UMSError) {
        // unused
    }

    private fun suppressError(e: UMSError) {
        // unused
    }

    private fun muteError(e: UMSError) {
        // unused
    }

    private fun doNothing() {
        // unused
    }

    /**
     * Suppresses warnings from casting result and filter.tags to generic ArrayList types, whose
     * element types the runtime cannot check.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        // Kind 10 expects a DiaryFilterFragment target, kind 11 a DiaryNoteFragment2, and any
        // other kind a MediaGridItemView. A mismatched target fails with ClassCastException.
        when (kind) {
            10 -> {
                val tags = result as ArrayList<DiaryTag>
                val self = target as DiaryFilterFragment
                val drActivity = self.drActivity

                // update tags selected and show tags button
                val drModule = drActivity?.drModule ?: throw NullPointerException()
                // The patient config holds the full tag definitions, and the tags picked in the
                // dialog are matched against them by id.
                val configDTO = drModule.getPatientConfig(self.patient!!.patientId)
                (self.filter.tags as ArrayList<Int>).clear()
                // filter.tags was cleared just above, so it is rebuilt from scratch in the order
                // of the dialog result. Each picked tag adds the ID of its first matching config
                // entry, and since filtered[0] is always read, every picked tag needs a config
                // entry with the same id.
                for (tag in tags) {
                    // The predicate runs for every config entry, including those that do not
                    // match, so the !! checks apply to the whole Tags list and not only to the
                    // entry being looked for.
                    val filtered = configDTO!!.Tags!!.filter { tagDTO ->
                        val id = tagDTO.ID!!
                        // tag entries must be complete
                        tagDTO.Tag!!
                        tagDTO.Color!!
                        id == tag.id
                    }
                    (self.filter.tags as ArrayList<Int>).add(filtered[0].ID!!)
                }
                Logger2.debug(
                    self.logTag,
                    String.format("dialogTagsHandler::onSuccess: %s", self.filter.tags)
                )

                // The tags button looks active only when at least one tag was chosen; an empty
                // result resets it.
                self.tagButton.refreshAppearance(tags.isNotEmpty())

                // update tags filter button state
                if (self.statusButton.pressed) {
                    // While the status button is pressed, show-all is drawn inactive whatever the
                    // tags are. Otherwise it turns active only when some filter is set, and stays
                    // unchanged when the filter is empty.
                    self.showAllButton.refreshAppearance(false)
                } else if (!self.isFilterEmpty()) {
                    self.showAllButton.refreshAppearance(true)
                }
            }

            11 -> {
                // update tags selected and show tags button
                val self = target as DiaryNoteFragment2
                Logger2.debug(
                    self.logTag,
                    String.format("showSelectTagsDialog::onSuccess: %s", result)
                )
                val tags = result as ArrayList<DiaryTag>
                // update texts
                if (tags.isEmpty()) {
                    self.tagsTextView.text = ""
                } else {
                    // An empty selection blanks the text. Otherwise the labels are joined with the
                    // default comma-and-space separator, so tags labelled A and B show as "A, B".
                    self.tagsTextView.text = tags.joinToString(
                        transform = { it.label }
                    )
                }
                // The note's tag list is replaced in place rather than reassigned, so code holding
                // that same list object sees the new selection.
                val noteTags = self.note!!.tags
                noteTags.clear()
                noteTags.addAll(tags)
                Logger2.debug(
                    self.logTag,
                    String.format(
                        "showSelectTagsDialog::onSuccess: note tags=%s",
                        self.note!!.tags
                    )
                )
                // This runs after note.tags has been replaced, so any check it makes on the note
                // reads the new tags.
                self.updateValidationButtons()
                self.isNoteEdited = true
            }

            else -> {
                val self = target as MediaGridItemView
                Logger2.debug(
                    self.logTag,
                    "setPicImage::onSuccess (B)"
                )
                // A recycled bitmap cannot be drawn. It falls back to the close icon, as does any
                // result that is not a Bitmap, which is the same image the kind 16 error path
                // shows.
                if (
                    result is Bitmap &&
                    !result.isRecycled
                ) {
                    self.imgPictureView.setImageBitmap(result)
                } else {
                    self.imgPictureView.setImageDrawable(
                        AppCompatResources.getDrawable(
                            self.context!!,
                            R.drawable.ic_close_white_24dp
                        )
                    )
                }
            }
        }
    }

    /**
     * Kind 1 confirms with no action. Kinds 4, 9 and 13 close their screen through the activity's
     * back dispatcher, kinds 2 and 3 ask the vitals activity to reload, and kind 12 returns to the
     * notes list. Any other kind finishes a BMActivity target.
     */
    override fun onConfirm() {
        when (kind) {
            1 -> {
            }

            2 -> {
                val self = target as VitalsBaseFragment3
                self.vtActivity?.refresh()
            }

            3 -> {
                val self = target as VitalsHistoryFragment
                // The fragment's current patient must be set, because its id selects which
                // datasets are requested again.
                self.vtActivity?.requestPatientDatasets(self.currentPatient!!.patientId)
            }

            4 -> {
                val self = target as VTPatientDatasetsFragment
                // The safe calls make the back press do nothing when the fragment is no longer
                // attached to an activity.
                self.activity?.onBackPressedDispatcher?.onBackPressed()
            }

            9 -> {
                val self = target as ParamsDetailFragment
                self.activity?.onBackPressedDispatcher?.onBackPressed()
            }

            12 -> {
                val self = target as DiaryNoteDetailFragment
                // close dialog
                self.drActivity?.let {
                    // The pop runs before startNoteFragment, so the note fragment is started after
                    // the back stack has been cut back to the entry named by
                    // PatientNotesFragment's simple class name.
                    it.popBackStackTo(DiaryNoteViewFragment::class.java.simpleName)
                    // update list
                    it.startNoteFragment(self.chartData!!, self.note!!)
                }
            }

            13 -> {
                val self = target as PatientNotesFragment
                self.activity?.onBackPressedDispatcher?.onBackPressed()
            }

            else -> {
                // Every kind not listed above lands here, so it must carry a BMActivity target.
                val activity = target as BMActivity
                activity.finish()
            }
        }
    }

    /**
     * Kind 1 marks its dataset fragment as failed and redraws it. Kinds 2 and 9 act as they do on
     * confirm, kind 11 only logs, and kind 16 swaps the grid image for the close icon. All other
     * kinds ignore the error.
     */
    override fun onError(e: UMSError?) {
        when (kind) {
            1 -> {
                val self = target as BaseDatasetFragment
                // The flag is set before refreshViews, so the redraw already reads it as true.
                self.hasError = true
                self.refreshViews()
            }

            2 -> {
                val self = target as VitalsBaseFragment3
                self.vtActivity?.refresh()
            }

            9 -> {
                val fragment = target as ParamsDetailFragment
                fragment.activity?.onBackPressedDispatcher?.onBackPressed()
            }

            11 -> {
                val self = target as DiaryNoteFragment2
                Logger2.debug(self.logTag, String.format("showSelectTagsDialog::onFailure: %s", e))
            }

            16 -> {
                val self = target as MediaGridItemView
                // The logged argument is e's message, which is null when e itself is null.
                androidx.savedstate.SavedStateHelpers.logWarn(
                    "setPicImage::onFailure: (B) %s",
                    1,
                    self.logTag,
                    arrayOf<Any?>(e?.message)
                )
                self.imgPictureView.setImageDrawable(
                    AppCompatResources.getDrawable(
                        self.context!!,
                        R.drawable.ic_close_white_24dp
                    )
                )
            }

            else -> {
            }
        }
    }

    /**
     * Only AUDIO sections are searched, and rows match on file tag without regard to case. Every
     * matching row, not just the first, has pending cleared and gets its own AttachmentTask with
     * code 3 posted through runOnUiThread.
     */
    override fun onAudioFileUpdated(strFileTag: String) {
        val controller = target as AttachmentsController
        controller.sections.forEach {
            if (it.type == AttachmentType.AUDIO) {
                it.files.forEach { row ->
                    if (row.fileTag().equals(strFileTag, ignoreCase = true)) {
                        // pending is cleared before the task is handed to runOnUiThread, so the
                        // flag is already false when the task runs.
                        row.pending = false
                        // post task directly to UI thread
                        controller.activity.runOnUiThread(AttachmentTask(controller, row, 3))
                    }
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun removeRoute(route: Route) {
        (target as LinkedHashSet<Route>).remove(route)
    }

    /**
     * Matches rows exactly as onAudioFileUpdated does, but each matching row gets an
     * AttachmentTask with code 4 instead of 3.
     */
    override fun onAudioFileRemoved(strFileTag: String) {
        val controller = target as AttachmentsController
        controller.sections.forEach {
            if (it.type == AttachmentType.AUDIO) {
                it.files.forEach { row ->
                    if (row.fileTag().equals(strFileTag, ignoreCase = true)) {
                        row.pending = false
                        // post task directly to UI thread
                        controller.activity.runOnUiThread(AttachmentTask(controller, row, 4))
                    }
                }
            }
        }
    }

    /**
     * The player of a [DatasetDetailsDialog] stopped the audio with remote id [name]: its entry is
     * no longer playing and its view goes back to the play state.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onStopped(name: String?) {
        val dialog = target as DatasetDetailsDialog
        for (dataset in dialog.items) {
            if (dataset.type == MediaType.AUDIO) {
                // Only AUDIO entries have their options cast to PlaybackSession lists; entries of
                // other media types are skipped without a cast.
                for (option in dataset.options as ArrayList<PlaybackSession>) {
                    if (option.getRemoteId().equals(name, ignoreCase = true)) {
                        option.isPlaying = false
                        // Every matching option is updated, each with its own runnable posted to
                        // the UI thread.
                        dialog.activity.runOnUiThread(AudioPlayUpdateRunnable(dialog, option, 3))
                    }
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onError2(e: UMSError?) {
        // Kind 7 expects a MicrobiologyFragment target and any other kind a LaboratoryPageFragment.
        when (kind) {
            7 -> {
                val self = target as MicrobiologyFragment
                Logger2.debug(
                    self.logTag,
                    "onGetPatientParamsAsRow::renderizeGrid::setPatientDataAsync::onCompleted"
                )
                // An empty headerTimes list is the only sign of no data for kind 7.
                val noData = self.headerTimes.isEmpty()
                // When data is present, kind 7 does nothing here.
                if (noData) {
                    Logger2.warn(
                        self.logTag,
                        String.format(
                            "onGetPatientParamsAsRow::renderizeGrid::setPatientDataAsync::onCompleted #2 WARN: no data returned. searchKey.isEmpty=%s",
                            self.labelFilter.getKey().isEmpty()
                        )
                    )
                    self.hideLoader()
                    // SHOW NO DATA
                    self.viewGrid_container.visibility = View.GONE
                    self.viewEmptyState.visibility = View.VISIBLE
                    self.view!!.findViewById<View>(R.id.emptystate_rviewOnlineWidgets_label_fav)
                        .visibility = View.GONE
                    self.emptystate_rviewOnlineWidgets_text.visibility = View.VISIBLE
                    // A non-empty label filter key selects R.string.empty_list_favorites, and an
                    // empty key selects R.string.empty_list.
                    self.emptystate_rviewOnlineWidgets_text.text = self.getString(
                        if (!self.labelFilter.getKey().isEmpty()) R.string.empty_list_favorites else R.string.empty_list
                    )
                    // With no filter key the favourites menu item is hidden; with a key it keeps
                    // whatever visibility it had. optionsMenu may be null, in which case nothing
                    // changes.
                    if (self.labelFilter.getKey().isEmpty()) {
                        self.optionsMenu?.findItem(R.id.action_show_favorites_mypatients)?.isVisible = false
                    }
                }
            }

            else -> {
                val self = target as LaboratoryPageFragment
                Logger2.debug(
                    self.logTag,
                    "renderizeGrid::onCompleted"
                )
                // The loader is hidden first, on both the empty and the filled path.
                self.hideLoader()
                val gridRow = self.gridData
                val patientParams = gridRow.timestamps
                val logTag = self.logTag
                // With no timestamps, the grid, list and tabs are hidden and only the generic
                // empty message shows. Unlike kind 7, there is no favourites variant here.
                if (patientParams.isEmpty()) {
                    // SHOW NO DATA
                    androidx.savedstate.SavedStateHelpers.logInfo(
                        "renderizeGrid: WARN: no data! searchKey=%s",
                        1,
                        logTag,
                        arrayOf<Any?>(self.searchKey)
                    )
                    self.viewEmptyState.visibility = View.VISIBLE
                    self.view!!.findViewById<View>(R.id.emptystate_rviewOnlineWidgets_label_fav)
                        .visibility = View.GONE
                    self.emptystate_rviewOnlineWidgets_text.visibility = View.VISIBLE
                    self.emptystate_rviewOnlineWidgets_text.text = self.getString(R.string.empty_list)
                    self.viewGrid_container.visibility = View.GONE
                    self.viewList_container.visibility = View.GONE
                    self.tabLayout.visibility = View.GONE
                } else {
                    // With data, the grid and tabs are shown while the list container stays
                    // hidden.
                    self.emptystate_rviewOnlineWidgets_text.visibility = View.GONE
                    self.viewEmptyState.visibility = View.GONE
                    self.viewGrid_container.visibility = View.VISIBLE
                    self.viewList_container.visibility = View.GONE
                    self.tabLayout.visibility = View.VISIBLE

                    // parameter labels by row
                    val rows = gridRow.labels
                    val config = gridRow.param
                    // Only the log level depends on the row count. An empty label list still
                    // reaches removeAllViews below, so it clears any old labels.
                    if (rows.isEmpty()) {
                        androidx.savedstate.SavedStateHelpers.logWarn(
                            "addParamLabels: WARN: adding %d rows..",
                            1,
                            logTag,
                            arrayOf<Any?>(rows.size)
                        )
                    } else {
                        androidx.savedstate.SavedStateHelpers.logInfo(
                            "addParamLabels: adding %d rows..",
                            1,
                            logTag,
                            arrayOf<Any?>(rows.size)
                        )
                    }
                    // When labelsContainer is null the label column is skipped, but the values,
                    // headers and scrolling below are still updated.
                    if (self.labelsContainer == null) {
                        Logger2.warn(logTag, "addParamLabels: FATAL ERROR! Some views are null!")
                    } else {
                        val inflater = LayoutInflater.from(self.context)
                        // Clearing first makes each call rebuild the label column instead of
                        // appending to the labels from the previous render.
                        self.labelsContainer!!.removeAllViews()
                        val size = rows.size
                        for (index in 0 until size) {
                            val row = rows[index]
                            androidx.savedstate.SavedStateHelpers.logInfo(
                                "addParamLabels: adding item #%d %s",
                                2,
                                logTag,
                                arrayOf<Any?>(index, row)
                            )
                            val isGroup = row.header
                            val label = row.label
                            if (isGroup) {
                                val rowView = inflater.inflate(2131493330, null)
                                val layout = rowView.findViewById<LinearLayout>(2131297541)
                                // inflate with a non-null root attaches the inflated layout to
                                // that root and returns the root, so labelContainer is the same
                                // LinearLayout and findViewById searches inside it.
                                val labelContainer = inflater.inflate(2131493328, layout)
                                val labelView = labelContainer.findViewById<TextView>(2131297511)
                                labelView.text = label
                                // setTextSize with a bare float takes scaled pixels, so header
                                // labels use 13sp.
                                labelView.textSize = 13f
                                self.labelsContainer!!.addView(layout)
                            } else {
                                // Data rows get label, subtitle and unit views. The unit shows
                                // row.hint only when config.ascending is true; otherwise it is
                                // blanked but stays visible.
                                val rowView = inflater.inflate(2131493331, null)
                                val layout = rowView.findViewById<LinearLayout>(2131297539)
                                val labelLayout = rowView.findViewById<LinearLayout>(2131297541)
                                val subtitleLayout = rowView.findViewById<LinearLayout>(2131297543)
                                val labelContainer = inflater.inflate(2131493328, labelLayout)
                                val subtitleContainer = inflater.inflate(2131493332, subtitleLayout)
                                val labelView = labelContainer.findViewById<TextView>(2131297511)
                                val subtitleView = subtitleContainer.findViewById<TextView>(2131297513)
                                val unitView = labelContainer.findViewById<TextView>(2131297512)
                                labelView.text = label
                                subtitleView.text = row.subtitle
                                if (config.ascending) {
                                    unitView.text = row.hint
                                } else {
                                    unitView.text = ""
                                }
                                // A null typeface with Typeface.NORMAL keeps the default family
                                // and forces the normal style on the label.
                                labelView.setTypeface(null, Typeface.NORMAL)
                                unitView.visibility = View.VISIBLE
                                // Only data rows get a click listener, built from code 2, the
                                // fragment and the row, and set on rowView, the outer inflated
                                // view.
                                rowView.setOnClickListener(TaggedClickListener(2, self, row))
                                self.labelsContainer!!.addView(layout)
                            }
                        }
                    }

                    // update values adapter object and refresh value and timestamps views
                    val valuesAdapter = self.valuesAdapter
                    // The adapter's items are refilled from the keys of its own gridData.data map,
                    // not from patientParams, so the value columns follow that map's key order.
                    val timestamps = valuesAdapter.items
                    timestamps.clear()
                    timestamps.addAll(valuesAdapter.gridData.data.keys)
                    Logger2.verbose(
                        valuesAdapter.tag,
                        String.format("forceRefreshData: timestamps: %d %s", timestamps.size, timestamps)
                    )
                    self.valuesAdapter.notifyDataSetChanged()

                    // update headers
                    self.timeHeaders.clear()
                    // timeHeaders is replaced with the grid's timestamps, which feed the header
                    // adapter and set the scroll target below.
                    self.timeHeaders.addAll(patientParams)
                    self.headersTimeAdapter.notifyDataSetChanged()
                    // filter information
                    self.filterActiveInfoContainer.visibility =
                        if (self.searchKey.isEmpty()) View.GONE else View.VISIBLE
                    // scroll to last record
                    if (self.timeHeaders.size > 1) {
                        // Both lists scroll to the same last index so each value column lines up
                        // with its time header. For example, 4 headers scroll to position 3, and
                        // with only one header no scroll is done.
                        self.valuesRecyclerView.scrollToPosition(self.timeHeaders.size - 1)
                        self.listHeadersTime.scrollToPosition(self.timeHeaders.size - 1)
                    }
                    // After this reset, if the grid reports a filter still pending for searchKey,
                    // renderizeGrid is run again.
                    self.currentDataListIndex = -1
                    // check search engine needs
                    if (gridRow.isFilterPending(self.searchKey)) self.renderizeGrid()
                }
            }
        }
    }

    /**
     * Scan start and stop need no handling here; only the outcome of a scan is acted on.
     */
    override fun onScanStart(uuid: UUID) {
    }

    override fun onScanStop(uuid: UUID) {
    }

    /**
     * A scan whose data is empty or all whitespace does nothing. Otherwise the first
     * non-whitespace code point starts one lookup and returns. For example, "  " ends the loop
     * with no action, while " 12" acts at index 1 with the full untrimmed string.
     */
    override fun onScanSuccess(result: ScanResult) {
        Logger2.debug(
            "l",
            String.format(Locale.getDefault(), "onScanSuccess: data=%s", result.dataAsString)
        )
        // verify scanned info: go on only if some code point is not whitespace
        val scanned = result.dataAsString
        var index = 0
        while (index < scanned.length) {
            val codePoint = scanned.codePointAt(index)
            if (!Character.isWhitespace(codePoint)) {
                // The whole data string is used, including any surrounding whitespace; the loop
                // only decides whether to act.
                val scanData = result.dataAsString
                val fragment = target as PatientSearchFragment
                fragment.pendingCode = scanData
                // lastIdType is set on the PatientSearchFragment class rather than on this
                // fragment instance. Both success and failure set it to Barcode.
                PatientSearchFragment.lastIdType = InputSource.Barcode

                val hasBarcodeScript =
                    AppPreferences.getInstance(fragment.context).hasBarcodeSearchPatientScript()
                Logger2.debug(
                    "l",
                    String.format(
                        Locale.getDefault(),
                        "onScanSuccess: hasBarcodeScript=%s",
                        hasBarcodeScript
                    )
                )
                // read by barcode : use the barcode function...
                if (hasBarcodeScript) {
                    // With a barcode script set in preferences, the code goes to
                    // resolvePatientCode. Without one, it is typed into the search field and a
                    // normal search runs.
                    fragment.resolvePatientCode(fragment.pendingCode, PatientSearchFragment.lastIdType)
                } else {
                    // search the patient involved with the code
                    fragment.codeField.setText(fragment.pendingCode)
                    fragment.performSearch()
                }
                // clear the code whatever
                fragment.pendingCode = ""
                // Returning here ends the code-point scan once a lookup has run, so one scan
                // starts at most one lookup.
                return
            }
            // charCount returns 2 for a supplementary code point, so the index never lands inside
            // a surrogate pair.
            index += Character.charCount(codePoint)
        }
    }

    override fun onScanFail(errorCode: Int) {
        Logger2.debug(
            "l",
            String.format(Locale.getDefault(), "onScanFail")
        )
        val fragment = target as PatientSearchFragment
        // The same scanner_fail toast is shown whatever errorCode the scanner reports.
        ToastUtils.showMessage(fragment.activity, fragment.getString(R.string.scanner_fail))
        PatientSearchFragment.lastIdType = InputSource.Barcode
    }

    /**
     * Finally sets the chart data
     */
    @Suppress("UNCHECKED_CAST")
    fun setupPieChart(pieChart: PieChart, events: DeviceEvent?, mode: Int, desc: String?) {
        // reset data
        pieChart.clear()

        val entries = ArrayList<PieEntry>()
        val dataColors = ArrayList<Int>()

        // events must be non-null, because its daily stats feed both modes.
        val data = events!!.dailyEventStats

        // mode 0 builds status totals and mode 1 builds per-item slices. Any other value
        // leaves entries and colors empty.
        if (mode == 0) {
            // Mode 0 sums the high, medium and low counters over all days. It adds one slice per
            // non-zero total, in danger, warning, ok order, and pushes the matching colour to
            // dataColors at the same step.
            val colors = target as ChartColors
            // days group
            val statusEntries = ArrayList<PieEntry>()
            var countDanger = 0
            var countWarning = 0
            var countOK = 0
            // now count the days
            data.forEach {
                countDanger += it.totalHighCounter
                countWarning += it.totalMedCounter
                countOK += it.totalLowCounter
            }
            // A zero total adds neither a slice nor a colour, so entries and dataColors stay the
            // same length. For example, totals 0, 5 and 3 give two slices, coloured warning and
            // ok.
            if (countDanger > 0) {
                statusEntries.add(PieEntry(countDanger.toFloat()))
                dataColors.add(colors.dangerColor)
            }
            if (countWarning > 0) {
                statusEntries.add(PieEntry(countWarning.toFloat()))
                dataColors.add(colors.warningColor)
            }
            if (countOK > 0) {
                statusEntries.add(PieEntry(countOK.toFloat()))
                dataColors.add(colors.okColor)
            }
            entries.addAll(statusEntries)
            // configure legend labels
            val legend = pieChart.legend
            // configure colors and labels
            val legends = ArrayList<LegendEntry>()

            // danger
            run {
                // The legend always lists all three statuses from legendLabels[0], [1] and [2],
                // even those with no slice.
                val entry = LegendEntry()
                entry.label = colors.legendLabels[0] as String
                entry.labelColor = Color.BLACK
                entry.form = Legend.LegendForm.SQUARE
                entry.formSize = 12f
                entry.formColor = colors.dangerColor
                legends.add(entry)
            }
            // warning
            run {
                val entry = LegendEntry()
                entry.label = colors.legendLabels[1] as String
                entry.labelColor = Color.BLACK
                entry.form = Legend.LegendForm.SQUARE
                entry.formSize = 12f
                entry.formColor = colors.warningColor
                legends.add(entry)
            }
            // ok
            run {
                val entry = LegendEntry()
                entry.label = colors.legendLabels[2] as String
                entry.labelColor = Color.BLACK
                entry.form = Legend.LegendForm.SQUARE
                entry.formSize = 12f
                entry.formColor = colors.okColor
                legends.add(entry)
            }
            // setCustom replaces the legend's automatic entries with this fixed list.
            legend.setCustom(legends.toTypedArray())
        } else if (mode == 1) {
            // Mode 1 builds one slice per event with a non-zero total, keeps the five largest, and
            // folds the rest into an others slice. It then reorders the slices so large and small
            // ones alternate.
            val colors = target as ChartColors
            // group1. map all
            val group1 = ArrayList<ChartSlice>()
            data.forEach {
                // skip zeroes
                val count = it.totalHighCounter + it.totalMedCounter + it.totalLowCounter
                if (count != 0) {
                    val slice = ChartSlice()
                    // Slices are not merged by deviceType, so two events with the same device type
                    // give two separate slices.
                    slice.label = it.deviceType
                    slice.count = count
                    group1.add(slice)
                }
            }
            // sort by group values. we will show first 5 and others in a single group
            if (group1.size > 1) {
                // Sorts by count from largest to smallest; sortWith is stable, so equal counts
                // keep their original order.
                group1.sortWith(compareByDescending { it.count })
            }
            // group2. build the new collection
            // we will keep up to 5 items
            val group2 = ArrayList<ChartSlice>()
            // add [0..4], let extra sum
            var others = 0
            // The first five sorted slices are kept and later counts are summed. For example,
            // counts 9, 7, 5, 4, 3, 2 and 1 keep 9, 7, 5, 4 and 3, and others becomes 3.
            group1.forEach {
                if (group2.size < 5) {
                    group2.add(it)
                } else {
                    others += it.count
                }
            }
            // update if needed
            if (group2.size != 0 && others != 0) {
                // include the summatory row
                val othersSlice = ChartSlice()
                // An others slice is added only when at least one count was folded, so with five
                // or fewer slices group2 matches group1.
                othersSlice.label = colors.othersLabel as String
                othersSlice.count = others
                group2.add(othersSlice)
            }

            // group3. build the final collection, alternating first and last items
            val group3 = ArrayList<ChartSlice>()
            // Copies from the front, then the back, until every slice is taken: [9,7,5,4,3,O3]
            // becomes [9,O3,7,3,5,4]. An empty group2 skips the loop.
            var idxBottomTop = group2.size - 1
            var idxTopBottom = 0
            while (group2.size != group3.size) {
                group3.add(group2[idxTopBottom++])
                if (group2.size != group3.size) {
                    group3.add(group2[idxBottomTop--])
                }
            }

            group3.forEach {
                entries.add(PieEntry(it.count.toFloat()))
            }
            // configure legend labels
            val legend = pieChart.legend
            // configure colors and labels
            val legends = ArrayList<LegendEntry>()
            var idx = 0
            var otherItemsEntry: LegendEntry? = null
            // Legend entries take palette colours in group3 order, skipping the others slice,
            // which is held back and added last. palette needs one colour per non-others slice,
            // which is at most five here.
            group3.forEach {
                val entry = LegendEntry()
                entry.label = it.label
                entry.labelColor = Color.BLACK
                entry.form = Legend.LegendForm.SQUARE
                entry.formSize = 12f
                // summatory row
                if (it.label.equals(colors.othersLabel as String, ignoreCase = true)) {
                    entry.formColor = colors.othersColor
                    otherItemsEntry = entry
                } else {
                    val color = colors.palette[idx++]
                    entry.formColor = color
                    legends.add(entry)
                }
            }
            if (otherItemsEntry != null) {
                // append to end
                legends.add(otherItemsEntry!!)
            }
            legend.setCustom(legends.toTypedArray())

            // set colors to the respective collection
            val sliceColors = ArrayList<Int>()
            var colorIdx = 0
            // Walks group3 again with a fresh counter, so each slice gets the same colour as its
            // legend entry and dataColors lines up with entries.
            group3.forEach {
                if (it.label.equals(colors.othersLabel as String, ignoreCase = true)) {
                    sliceColors.add(colors.othersColor)
                } else {
                    val color = colors.palette[colorIdx++]
                    sliceColors.add(color)
                }
            }
            dataColors.addAll(sliceColors)
        }

        val dataSet = PieDataSet(entries, desc)

        dataSet.label = desc
        dataSet.setDrawIcons(false)
        dataSet.setSliceSpace(2f)
        dataSet.setSelectionShift(4f)
        // build final collection (includes summation for "others" row)
        dataSet.colors = dataColors
        // Both value labels are drawn outside their slices, joined to them by dark grey lines.
        dataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE)
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE)
        dataSet.setValueLineColor(Color.DKGRAY)
        dataSet.setValueLinePart1Length(0.6f)

        // set number separators
        val formatter = PieValueFormatter()
        formatter.hideZero = false
        // The pattern groups thousands and keeps one decimal, so 1234.56 formats as 1,234.6 in an
        // English locale.
        formatter.formatter = DecimalFormat("###,###,##0.0")
        formatter.showSpace = true
        formatter.pieChart = pieChart
        formatter.hideZero = true
        val pieData = PieData(dataSet)
        // set a text appearance for pieData value labels
        for (set in pieData.dataSets) {
            // Every data set in pieData gets the same formatter, text size and text colour; here
            // that is only the one dataSet.
            set.setValueFormatter(formatter)
        }
        for (set in pieData.dataSets) {
            set.setValueTextSize(12f)
        }
        for (set in pieData.dataSets) {
            set.setValueTextColor(Color.DKGRAY)
        }
        pieChart.data = pieData
        // Slice values are shown as percentages of the total rather than as raw counts.
        pieChart.setUsePercentValues(true)
        pieChart.setDragDecelerationFrictionCoef(0.95f)
        pieChart.setDrawHoleEnabled(false)
        pieChart.setDrawCenterText(false)
        pieChart.setRotationEnabled(false)
        pieChart.setRotationAngle(0f)
        pieChart.setHighlightPerTapEnabled(false)

        // animate the Y phase over 750 ms
        pieChart.animateY(750)

        pieChart.setDrawEntryLabels(false)
        pieChart.setEntryLabelColor(Color.BLACK)
        pieChart.setEntryLabelTextSize(12f)
        pieChart.highlightValues(null)
        pieChart.setLastHighlighted(null)
        // This redraw uses the data set so far. The offsets, description and legend set below are
        // picked up by the notifyDataSetChanged and invalidate at the end.
        pieChart.invalidate()
        pieChart.setExtraLeftOffset(65f)
        pieChart.setExtraTopOffset(20f)
        pieChart.setExtraRightOffset(10f)
        pieChart.setExtraBottomOffset(25f)

        // description
        pieChart.description.isEnabled = true
        pieChart.description.text = desc
        pieChart.description.textSize = 16f
        pieChart.description.textAlign = Paint.Align.CENTER
        pieChart.description.textColor = Color.BLACK
        pieChart.description.setTypeface(Typeface.DEFAULT_BOLD)
        // The width is read when this runs, so before the chart is laid out it is 0 and the
        // description's x position is 0.
        val centerX = pieChart.width.toFloat() / 2
        pieChart.description.setPosition(centerX, 50f)

        // legend
        pieChart.legend.isEnabled = true
        pieChart.legend.setYEntrySpace(0.2f)
        pieChart.legend.setForm(Legend.LegendForm.SQUARE)
        pieChart.legend.textColor = Color.BLACK
        pieChart.legend.setDirection(Legend.LegendDirection.LEFT_TO_RIGHT)
        pieChart.legend.setOrientation(Legend.LegendOrientation.VERTICAL)
        pieChart.legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP)
        pieChart.legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT)

        // shorten too long legend labels
        val paint = TextPaint(pieChart.legendRenderer.labelPaint)
        // Labels that measure 250 pixels or more in the legend's paint are cut with a trailing
        // ellipsis to fit 250 pixels; shorter labels are left as they are.
        for (entry in pieChart.legend.entries) {
            if (paint.measureText(entry.label) >= 250f) {
                entry.label = TextUtils.ellipsize(entry.label, paint, 250f, TextUtils.TruncateAt.END).toString()
            }
        }
        // Recomputes the chart after the legend labels were shortened, and the final invalidate
        // redraws it with all settings.
        pieChart.notifyDataSetChanged()
        pieChart.invalidate()
    }
}
