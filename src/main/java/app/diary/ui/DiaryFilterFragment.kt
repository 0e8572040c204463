/*
 * Builds a diary filter panel from a patient's diary metadata and keeps the stored filter
 * selections in line with what that metadata still offers. onCreateView inflates the layout, wires
 * the confirm and cancel buttons, and loads the patient's filter and search from the activity's
 * file helper. reloadFilters then drops selections the metadata no longer lists, rebuilds the
 * category chips and the filter-type chips from the pruned filter, and stores the chapter day
 * ranges. The filter object is shared state that these methods change in place. The chip fields
 * are only assigned while the chips are built, so updateButtonStates must run after
 * addMetaFilterButtons2.
 */
package app.diary.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.archive.Logger2
import app.callbacks3.UiCallback
import app.zentalin.ui.DatePickerViewHolder
import app.diary.calendar.ChapterDates
import app.ui.listeners.DateRangePicker
import app.diary.dialogs.ChipView
import app.list.DiaryClickHandler
import app.listeners2.CallbackDispatcher
import common.ToastUtils
import app.vitals.datasets.CallbackHandler
import app.vitals.datasets.CallbackRouter
import app.vitals.datasets.DelegatingCallback
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRModule
import app.diary.model2.ColorTag as DRNoteCategory
import app.diary.model2.DiaryFilters
import app.diary.model2.FilterType
import app.diary.model2.MediaType
import com.dorsaza.app.digistatmobile.modules.diary.ui.note.GridViewGroup
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryFilterDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetadataDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySearchDTO
import com.dorsaza.commonlib.exception.CodedError
import java.util.Locale

/**
 * Takes diaryActivity, patient, dateView and the metadata callbacks it overrides from
 * DiaryNoteFragment.
 */
class DiaryFilterFragment : DiaryNoteFragment() {
    /**
     * Set in onCreateView. It is true only when metadata exists and its config is null or has
     * multiFilterEnabled false. It is false when there is no activity or no metadata.
     */
    var canChooseOnlyOneCategory = false
    /**
     * Assigned in onCreateView. reloadFilters, addMetaFilterButtons and unselectAllCategories read
     * it, so calling them before onCreateView throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: View

    // buttons
    lateinit var confirmButton: View
    /**
     * Nullable and set through a safe call, so a layout without a cancel button still inflates
     * without error.
     */
    var cancelButton: View? = null
    lateinit var textView: TextView
    lateinit var clearCategoriesButton: ChipView
    /**
     * showAllButton through calendarFilterButton are only assigned when addMetaFilterButtons2
     * meets the matching type in DiaryFilters.DEFAULT_FILTERS. A chip can be assigned even when it
     * is never added to the panel.
     */
    lateinit var showAllButton: ChipView
    lateinit var statusButton: ChipView
    lateinit var mediaButton: ChipView
    lateinit var tagButton: ChipView
    lateinit var authorButton: ChipView
    lateinit var calendarFilterButton: ChipView

    @JvmField val logTag5: String = DiaryFilterFragment::class.java.simpleName

    /**
     * Replaced in onCreateView by the patient's stored filter. reloadFilters and
     * unselectAllCategories cast its lists to ArrayList and change them in place, so those lists
     * must be non-null mutable ArrayLists.
     */
    @JvmField var filter: DiaryFilterDTO = DiaryFilterDTO()
    var search: DiarySearchDTO = DiarySearchDTO()

    val chapterDates = ChapterDates()
    /**
     * Holds one (startOfDay, endOfDay) pair per chapter and is refilled by each fetchDateRanges
     * call.
     */
    val chapterRanges = ArrayList<Pair<Long, Long>>()
    val callbackHandler = CallbackHandler(8, this)
    val eventCallback = CallbackDispatcher(10, this)
    val uiCallback = UiCallback(10, this)
    val callbackRouter = CallbackRouter(8, this)
    val delegatingCallback = DelegatingCallback(8, this)
    val dateRanges = DateRangePicker()

    /**
     * Needs drModule and patient to be non-null, or the !! operators throw. Each selection list
     * keeps only values the metadata still lists, in metadata order. For example, selected authors
     * ["b","x","a"] with metadata authors a, b become ["a","b"]. A value listed twice in the
     * metadata is added twice.
     */
    fun reloadFilters() {
        Logger2.verbose(logTag5, String.format("reloadFilter"))

        val module: DRModule = diaryActivity?.drModule!!
        val diaryMetadata = module.getPatientMetadata(patient!!.patientId)
        rootView.findViewById<GridViewGroup>(R.id.diary_flow_category_panel).removeAllViews()
        rootView.findViewById<GridViewGroup>(R.id.diary_flow_grid).removeAllViews()
        if (diaryMetadata != null) {
            // remove absent filter items
            val authors = diaryMetadata.authors
            if (authors != null) {
                val filterList = filter.authors!! as ArrayList<String>
                // The snapshot is needed because filterList is emptied before the rebuild.
                // Matching against the cleared list would keep nothing.
                val srcList = ArrayList<String>()
                srcList.addAll(filterList)
                filterList.clear()
                for (src in authors) {
                    // Authors with a null or empty ID are dropped even if they were selected.
                    if (srcList.contains(src.ID) && !src.ID.isNullOrEmpty()) {
                        filterList.add(src.ID!!)
                    }
                }
            } else {
                (filter.authors!! as ArrayList<String>).clear()
            }
            val categories = diaryMetadata.categories
            if (categories != null) {
                val filterList = filter.categories!! as ArrayList<Int>
                val srcList = ArrayList<Int>()
                srcList.addAll(filterList)
                filterList.clear()
                for (src in categories) {
                    // Categories are matched on id and tags on ID. A null id is skipped.
                    if (srcList.contains(src.id) && src.id != null) {
                        filterList.add(src.id!!)
                    }
                }
            } else {
                (filter.categories!! as ArrayList<Int>).clear()
            }
            val tags = diaryMetadata.tags
            if (tags != null) {
                val filterList = filter.tags!! as ArrayList<Int>
                val srcList = ArrayList<Int>()
                srcList.addAll(filterList)
                filterList.clear()
                for (src in tags) {
                    if (srcList.contains(src.ID) && src.ID != null) {
                        filterList.add(src.ID!!)
                    }
                }
            } else {
                (filter.tags!! as ArrayList<Int>).clear()
            }
            // the filter list is cleared when the last counter is missing
            diaryMetadata.media?.let { media ->
                val filterList = filter.media!! as ArrayList<Int>
                // Only the types whose counter the loop re-adds survive. The rebuilt list is
                // always ordered audio, picture, file, whatever its previous order.
                val srcList = ArrayList<Int>()
                srcList.addAll(filterList)
                filterList.clear()
                // The counters are counts: a selected type stays while its count is positive.
                media.audio?.let {
                    // A null counter drops its type just like a zero, because filterList was
                    // already cleared. For example, audio=2 with AUDIO selected keeps it, while
                    // audio=0 or null removes it.
                    val value = MediaType.AUDIO.value
                    if (it > 0 && srcList.contains(value)) filterList.add(value)
                }
                media.images?.let {
                    val value = MediaType.PICTURE.value
                    if (it > 0 && srcList.contains(value)) filterList.add(value)
                }
                media.pdf?.let {
                    val value = MediaType.FILE.value
                    if (it > 0 && srcList.contains(value)) filterList.add(value)
                }
            } ?: (filter.media!! as ArrayList<Int>).clear()
            diaryMetadata.status?.let { status ->
                val filterList = filter.status!! as ArrayList<Int>
                val srcList = ArrayList<Int>()
                srcList.addAll(filterList)
                filterList.clear()
                // Status codes with at least one note, as the status dialog lists them.
                for (value in status.getItemsAsArray()) {
                    if (srcList.contains(value)) filterList.add(value)
                }
            } ?: (filter.status!! as ArrayList<Int>).clear()
            // The chips are built after pruning, so their pressed states reflect the cleaned
            // selections.
            addMetaFilterButtons(diaryMetadata)
            addMetaFilterButtons2(diaryMetadata)
            this.fetchDateRanges(diaryMetadata)
        } else {
            // Without metadata both panels stay empty after the removeAllViews calls above, and
            // chapterRanges keeps its previous content.
            filter.initialize()
        }
    }

    /**
     * calendarFilterButton and showAllButton must already be assigned by addMetaFilterButtons2. If
     * the calendar chip is unpressed and the filter is not empty, the show-all chip is left in
     * whatever state it had.
     */
    fun updateButtonStates() {
        if (filter.haveDateRange()) {
            calendarFilterButton.reset(true)
        } else {
            calendarFilterButton.reset(false)
        }
        if (calendarFilterButton.pressed) {
            showAllButton.reset(false)
        } else {
            if (isFilterEmpty()) {
                showAllButton.reset(true)
            }
        }
    }

    /** stores the day ranges of the diary chapters */
    fun fetchDateRanges(diaryMetadata: DiaryMetadataDTO) {
        // list is an alias of chapterRanges, so the clear and adds below change the field itself.
        // Null chapters leave both collections empty.
        val list = chapterRanges
        list.clear()
        val chapters = diaryMetadata.chapters
        if (chapters != null) {
            for (chapter in chapters) {
                list.add(Pair(chapter.startOfDay, chapter.endOfDay))
            }
        }
        // chapterDates.dates receives the same Pair objects, not copies. Since Pair is immutable,
        // both collections stay equal until the next call.
        val dates = chapterDates.dates
        dates.clear()
        dates.addAll(list)
    }

    /** adds the 'all' button and one button per note category */
    fun addMetaFilterButtons(diaryMetadata: DiaryMetadataDTO) {
        val btnHost: ViewGroup = rootView.findViewById<GridViewGroup>(R.id.diary_flow_category_panel)

        // add 'clear' button
        run {
            // context!! throws if the fragment is not attached.
            val button = ChipView(context!!)
            // The bin chip is bound to a category with id 0 and index 0, and it is pressed only
            // when no category is selected.
            val allCategory = DRNoteCategory(0, 0, getString(R.string.bin), "#D8D8D8")
            button.setBoundObject(allCategory)
            button.label = allCategory.name.uppercase(Locale.ROOT)
            button.clickListener = CategoryClickListener(this, 1)
            button.reset(filter.categories!!.isEmpty())
            btnHost.addView(button)
            clearCategoriesButton = button
        }

        // add category buttons
        val listener = CategoryClickListener(this, 2)
        // Missing categories add no category chips. id, name and color must be
        // non-null, while a missing index becomes 0.
        for (categoryDTO in diaryMetadata.categories.orEmpty()) {
            val button = ChipView(context!!)
            // getID, name and color are force-unwrapped, so a category missing any of them throws
            // NullPointerException partway through and leaves the panel partly built.
            val id: Int = categoryDTO.getID()!!
            val name = categoryDTO.name!!
            val color = categoryDTO.color!!
            val index = categoryDTO.index ?: 0
            val category = DRNoteCategory(id, index, name, color)
            button.setBoundObject(category)
            button.label = category.name
            button.clickListener = listener
            // A category chip starts pressed when its id is in filter.categories.
            button.reset(filter.categories!!.contains(category.id))
            btnHost.addView(button)
        }
    }

    /** adds one button per filter type, shown only when the metadata has matching data */
    fun addMetaFilterButtons2(diaryMetadata: DiaryMetadataDTO) {
        val btnHost: ViewGroup = rootView.findViewById<GridViewGroup>(R.id.diary_flow_grid)
        // One handler, built with this metadata, serves every chip in the grid.
        val listener = DiaryClickHandler(8, this, diaryMetadata)
        for (filterType in DiaryFilters.DEFAULT_FILTERS) {
            val button = ChipView(context!!)
            button.setBoundObject(filterType)
            val labelContext = context!!
            val typeId = filterType.typeId
            // label of the filter type
            val label = when (typeId) {
                0 -> labelContext.getString(2131951993)
                1 -> labelContext.getString(2131951992)
                2 -> labelContext.getString(2131951995)
                3 -> labelContext.getString(2131951991)
                4 -> labelContext.getString(2131952005)
                5 -> labelContext.getString(2131951983)
                6 -> labelContext.getString(2131951984)
                else -> ""
            }
            button.label = label
            // icon of the filter type
            var iconId = 2131231271
            when (typeId) {
                0 -> {
                }
                1 -> iconId = 2131689507
                2 -> iconId = 2131231074
                3 -> iconId = 2131231065
                4 -> iconId = 2131231095
                5 -> iconId = 2131689494
                6 -> iconId = 2131231178
                else -> Logger2.verbose(FilterType.LOG_TAG, String.format(Locale.getDefault(),
                        "toResourceId: WARN: '%d' not recognized!", typeId))
            }
            button.setIcon(iconId)
            button.clickListener = listener
            // The show-all chip is always added. It starts pressed only when isFilterEmpty holds.
            if (filterType == FilterType.SHOW_ALL) {
                showAllButton = button
                if (isFilterEmpty()) {
                    showAllButton.reset(true)
                }
                btnHost.addView(button)
                continue
            }
            // The relevant chip is not stored in a field. It is pressed only when relevantsOnly is
            // true (null counts as false), and it is shown only when relevants is above zero. For
            // example, relevants=0 hides it.
            if (filterType == FilterType.RELEVANT) {
                if (filter.relevantsOnly != null && filter.relevantsOnly!!) {
                    button.reset(true)
                }
                val relevants = diaryMetadata.relevants
                if (relevants != null && relevants.toInt() > 0) {
                    btnHost.addView(button)
                }
                continue
            }
            if (filterType == FilterType.STATUS) {
                // The five chips stored in fields get _updateButtonState set to false. Each is
                // pressed when its selection is non-empty and shown only when the metadata has
                // data of its kind.
                button._updateButtonState = false
                statusButton = button
                if (!filter.status!!.isEmpty()) {
                    button.reset(true)
                }
                val status = diaryMetadata.status
                if (status != null && !status.getItemsAsArray().isEmpty()) {
                    btnHost.addView(button)
                }
                continue
            }
            if (filterType == FilterType.MEDIA) {
                button._updateButtonState = false
                mediaButton = button
                if (!filter.media!!.isEmpty()) {
                    button.reset(true)
                }
                val media = diaryMetadata.media
                if (media != null && media.hasAnyMedia()) {
                    btnHost.addView(button)
                }
                continue
            }
            if (filterType == FilterType.TAG) {
                button._updateButtonState = false
                tagButton = button
                if (!filter.tags!!.isEmpty()) {
                    button.reset(true)
                }
                val tags = diaryMetadata.tags
                if (tags != null && !tags.isEmpty()) {
                    btnHost.addView(button)
                }
                continue
            }
            if (filterType == FilterType.AUTHOR) {
                button._updateButtonState = false
                authorButton = button
                if (!filter.authors!!.isEmpty()) {
                    button.reset(true)
                }
                val authors = diaryMetadata.authors
                if (authors != null && !authors.isEmpty()) {
                    btnHost.addView(button)
                }
                continue
            }
            // Unlike the other types, the calendar chip's pressed state comes from
            // filter.haveDateRange rather than from a list.
            if (filterType == FilterType.CALENDAR) {
                button._updateButtonState = false
                calendarFilterButton = button
                if (filter.haveDateRange()) {
                    button.reset(true)
                }
                val chapters = diaryMetadata.chapters
                if (chapters != null && !chapters.isEmpty()) {
                    btnHost.addView(button)
                }
            }
        }
    }

    fun unselectAllCategories() {
        Logger2.verbose(logTag5, "unselectAllCategories")
        val flow: ViewGroup = rootView.findViewById<GridViewGroup>(R.id.diary_flow_category_panel)
        // With no children maxIndex is -1, so the range is empty and only the final clear runs.
        val maxIndex = flow.childCount - 1
        for (index in 0..maxIndex) {
            val child = flow.getChildAt(index)
            if (child != null) {
                // Every child must be a ChipView bound to a DRNoteCategory, or the casts throw
                // ClassCastException.
                val view = child as ChipView
                Logger2.verbose(logTag5, String.format("unselectAllCategories: %s", view))
                val category = view.boundObj as DRNoteCategory
                // Only categories that pass isValid are unpressed. The filter list is cleared
                // afterwards regardless.
                if (category.isValid()) {
                    view.reset(false)
                }
            }
            if (index == maxIndex) {
                break
            }
        }
        (filter.categories as ArrayList<Int>).clear()
    }

    override fun onMetadataLoaded(
            patientID: String,
            snapshotId: String?,
            diaryMetadata: DiaryMetadataDTO?,
            error: CodedError?
    ) {
        // The base handler runs before the error check, so it sees failed loads too.
        super.onMetadataLoaded(patientID, snapshotId, diaryMetadata, error)
        if (error != null) {
            Logger2.error(logTag5, String.format("onGetPatientDiarySnapshot: ERR: %s", error.message))
            return
        }
        // Metadata for a patient other than the current one shows no message. patient!! throws if
        // no patient is set.
        if (patientID == patient!!.patientId) {
            diaryActivity?.connectionHelper?.showMessage(getString(2131951969), CallbackDispatcher(10, this))
        }
    }

    override fun onMetadataSaved(
            patientID: String,
            diaryMetadata: DiaryMetadataDTO?,
            error: CodedError?
    ) {
        // Same order as onMetadataLoaded: the base handler first, then the error is logged and the
        // method returns.
        super.onMetadataSaved(patientID, diaryMetadata, error)
        if (error != null) {
            Logger2.error(logTag5, String.format("onCreatePatientDiarySnapshot: ERR: %s", error.message))
            return
        }
        if (patientID == patient!!.patientId) {
            // This message uses a CallbackRouter, while onMetadataLoaded uses a
            // CallbackDispatcher.
            diaryActivity?.connectionHelper?.showMessage(getString(2131952056), CallbackRouter(7, this))
        }
    }

    // ========================== lifecycle ===============================

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        Logger2.debug(logTag5, "onCreateView")
        // attachToRoot is false. The returned view is attached by the fragment framework.
        rootView = inflater.inflate(R.layout.fragment_filter_dialog, container, false)

        // -- button setup ----
        confirmButton = rootView.findViewById(R.id.diary_filter_fragment_confirm_btn)
        cancelButton = rootView.findViewById(R.id.diary_filter_fragment_cancel_btn)
        // Both buttons share the FilterDialogClickListener type and are told apart by the integer
        // passed with each.
        confirmButton.setOnClickListener(FilterDialogClickListener(this, 0))
        cancelButton?.setOnClickListener(FilterDialogClickListener(this, 1))
        dateView = DatePickerViewHolder(rootView)

        val activity = diaryActivity
        // When drModule is present, serviceHelper!! throws if it is null. onDataRefresh runs
        // before filter and search are loaded below.
        if (activity != null && activity.drModule != null && activity.serviceHelper!!.serviceBound) {
            onDataRefresh()
        }
        val filterActivity = diaryActivity
        if (filterActivity != null) {
            val fileHelper = filterActivity.fileHelper
            // patient!! throws if no patient is set. Both values are replaced per patient before
            // any chips are built.
            filter = fileHelper.getFilter(patient!!)
            search = fileHelper.getSearch(patient!!)
            val module: DRModule? = diaryActivity?.drModule
            val diaryMetadata = module?.getPatientMetadata(patient!!.patientId)
            // For example, a null config gives true, multiFilterEnabled=true gives false, and
            // missing metadata gives false.
            canChooseOnlyOneCategory = if (diaryMetadata != null) {
                val config = diaryMetadata.config
                config == null || !config.multiFilterEnabled
            } else {
                false
            }
        }
        // Without a drModule the snapshot is logged as empty.
        val module: DRModule? = diaryActivity?.drModule
        val snapshot = module?.getPatientMetadata(patient!!.patientId)
        // snapshot ?: "" keeps the format argument non-null.
        Logger2.verbose(logTag5, String.format("onCreateView::snapshot config: %s", snapshot ?: ""))
        Logger2.verbose(logTag5, String.format("onCreateView::diaryFilterDTO: %s", filter))
        Logger2.verbose(logTag5, String.format("onCreateView::diarySearchDTO: %s", search))
        Logger2.verbose(logTag5, String.format(
                "onCreateView::canChooseOnlyOneCategoryAtTime: %s", canChooseOnlyOneCategory))
        uiutils.ToastUtils.runOnView(null, CategoryClickListener(this, 0), rootView)
        return rootView
    }

    /**
     * Category selections are not checked, so a filter with only categories [3] still counts as
     * empty. Null lists count as empty, and a null relevantsOnly counts as false.
     */
    fun isFilterEmpty(): Boolean {
        if (filter.relevantsOnly != null && filter.relevantsOnly!!) {
            return false
        }
        if (filter.status != null && !filter.status!!.isEmpty()) {
            return false
        }
        if (filter.media != null && !filter.media!!.isEmpty()) {
            return false
        }
        if (filter.tags != null && !filter.tags!!.isEmpty()) {
            return false
        }
        if (filter.authors != null && !filter.authors!!.isEmpty()) {
            return false
        }
        // When every list check passes, the result depends only on whether a date range is set.
        return !filter.haveDateRange()
    }
}
