/*
 * Routes several unrelated UI callbacks through one object, with the integer kind chosen at
 * construction deciding which branch runs and how the untyped target and extra are cast.
 * onLayoutReady wires views and click listeners once a rule-configuration or online-widgets layout
 * exists. onClick previews an attachment, selects a vital option, or handles a diary filter chip;
 * the chip branch edits the fragment's DiaryFilterDTO and opens selection dialogs. onError2 and
 * onDownloadResult ignore kind: the first opens the widget page that fits a patient page's type,
 * the second reports a resource download. Every branch casts target and extra without checks, so a
 * handler has to be built with the kind and objects that the receiving branch expects, or a
 * ClassCastException follows.
 */
package app.list

import com.dorsaza.app.digistatmobile.R
import android.view.View
import android.widget.TextView
import app.config.ResultHolder
import app.archive.Logger2
import app.attachment.AttachmentTypeMapper
import app.cynelio.domain.DispatchRunnable2
import app.callbacks3.ClickAction2
import app.cdss.ui.RuleConfigClickListener
import app.cdss.ui.RuleConfigurationsFragment
import app.collections.ViewUtils
import app.common.FileTypeResolver
import common.ToastUtils
import app.dialog.ErrorCallback
import app.ui.util2.FileUtils
import app.diary.dialogs.ChipView
import app.diary.dialogs.DiaryRecordsDialog as DiaryAuthorDialog
import app.diary.dialogs.DiaryMediaDialog
import app.diary.dialogs.DiaryStatusDialog
import state.MediaTypeResolver as NoteStatus
import app.diary.generated.VariantHolder
import app.diary.model.DomainItem
import app.diary.model2.MediaType as AttachmentType
import app.diary.model2.DiaryAuthor
import app.diary.model2.DiaryTag
import app.diary.model2.FilterType
import app.diary.ui.DiaryFilterFragment
import app.diary2.DismissClearer
import app.error.ErrorInfo
import app.form.ui.MediaGroupViewHolder
import app.form.ui.DatasetDetailsAdapter
import app.model4.PlaybackSession
import app.model4.SelectOption
import app.online.ui.OnlineWidgetsFragment2 as GenericGridFragment
import app.online.ui.NoOpClickListener
import app.online.ui.OnlineWidgetsFragment
import app.online.ui.PagerClickListener
import app.online.ui.PatientPagesFragment
import E6.BitmapSaver
import app.ui.util2.LayoutCallback
import app.vitals.datasets.VitalsBaseFragment3
import app.vitals.datasets.VitalsDatasetFragment
import app.vitals.row.VitalItemRow
import app.util3.AppUtils
import app.diary.model.WidgetPatientData
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dorsaza.app.digistatmobile.modules.diary.ui.note.GridViewGroup
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryFilterDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetadataDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteTagDTO
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity
import com.dorsaza.commonlib.IGenericClickListener
import com.dorsaza.commonlib.exception.UMSError
import resource.ResourceDownloadListener
import resource.ResourceInfo

/**
 * Shared callback implementation; [kind] selects which behaviour the callbacks run.
 */
class DiaryClickHandler(
    val kind: Int,
    val target: Any?,
    val extra: Any?,
) : IGenericClickListener, ErrorCallback, ResourceDownloadListener, LayoutCallback {

    /**
     * Kind 1 expects a RuleConfigurationsFragment as target and any other kind an
     * OnlineWidgetsFragment, and in both cases extra must be the inflated root View.
     */
    override fun onLayoutReady() {
        when (kind) {
            1 -> { // onNotifyLayoutComplete from RuleConfigurationsFragment (extra=View root)
                val fragment = target as RuleConfigurationsFragment
                Logger2.verbose(fragment.logTag, "onNotifyLayoutComplete")
                val root = extra as View
                androidx.savedstate.SavedStateHelpers.logDebug("onLayoutReady", 0, fragment.logTag, arrayOfNulls<Any>(0))
                // The key is shown when the label is empty or the configuration is key-and-value,
                // otherwise the label; for example, an empty label always yields the key.
                val keySyntax = if (fragment.ruleConfiguration.label.isEmpty() || fragment.ruleConfiguration.isKeyAndValue()) {
                    fragment.ruleConfiguration.key
                } else {
                    fragment.ruleConfiguration.label
                }
                val title = root.findViewById<TextView>(2131296552)
                // Fills the title view with the rule name and the chosen key or label in the "%s /
                // %s" pattern.
                ViewUtils.setFormattedText(
                    arrayOf<Any?>(fragment.rule.name, keySyntax),
                    2,
                    "%s / %s",
                    title,
                )
                // Both floating buttons get a RuleConfigClickListener on the same fragment, and
                // the indexes 0 and 1 pick which behaviour each one runs.
                val add = root.findViewById<FloatingActionButton>(2131296521)
                add.setOnClickListener(RuleConfigClickListener(fragment, 0))
                // The add button is made visible only for range or formula configurations;
                // otherwise it keeps whatever visibility the layout gave it.
                if (fragment.ruleConfiguration.isRange() || fragment.ruleConfiguration.isFormula()) {
                    add.visibility = View.VISIBLE
                }
                root.findViewById<FloatingActionButton>(2131296522)
                    .setOnClickListener(RuleConfigClickListener(fragment, 1))
            }
            else -> { // onNotifyLayoutComplete from OnlineWidgetsFragment (extra=View root)
                val fragment = target as OnlineWidgetsFragment
                Logger2.verbose(fragment.logTag, "onNotifyLayoutComplete")
                val root = extra as View
                // Stores the found views on the fragment so its other code can reach them later.
                // The separator gets a NoOpClickListener, and the footer action and the view next
                // to it get PagerClickListeners with indexes 4 and 5.
                fragment.timezoneInfoView = root.findViewById(2131297580)
                fragment.footerSeparatorView = root.findViewById<View>(2131297604)
                    .apply { setOnClickListener(NoOpClickListener()) }
                fragment.footerActionView = root.findViewById<View>(2131297578)
                    .apply { setOnClickListener(PagerClickListener(fragment, 4)) }
                root.findViewById<View>(2131297579)
                    .setOnClickListener(PagerClickListener(fragment, 5))
            }
        }
    }

    /**
     * Kind 4 previews an attachment, kind 5 selects a vital option, and any other kind handles a
     * diary filter chip; the expected type of item differs per branch.
     */
    override fun onClick(item: Any?) {
        when (kind) {
            4 -> { // attachment preview
                // In this branch, items that are not a PlaybackSession are ignored without any
                // log.
                if (item is PlaybackSession) {
                    androidx.savedstate.SavedStateHelpers.logInfo("openAttachment: %s %s", 2, "w", arrayOf<Any?>(item.displayType, item.label))
                    val holder = target as MediaGroupViewHolder
                    val context = (extra as DatasetDetailsAdapter).activity.baseContext
                    // Container and action view are shown before the file check, so a missing file
                    // later hides only the container and leaves the action view visible.
                    holder.container.visibility = View.VISIBLE
                    holder.actionView.visibility = View.VISIBLE
                    // item.label serves as the file path. When the file exists, the image is
                    // loaded scaled to 400 by 400 and passed to the onSuccess of a VariantHolder
                    // bound to the holder and context.
                    if (FileUtils.fileExists(item.label)) {
                        BitmapSaver.loadScaled(item.label, 400, 400, true, VariantHolder(2, holder, context)::onSuccess)
                    } else {
                        holder.container.visibility = View.GONE
                        androidx.savedstate.SavedStateHelpers.logInfo(
                            "showMediaImage:: WARN: can not find file in path %s",
                            1,
                            "w",
                            arrayOf<Any?>(item.label),
                        )
                    }
                }
            }
            5 -> { // vital value option selected
                // A null option means the selection was cleared, which the else branch handles.
                val option = item as SelectOption?
                val row = target as VitalItemRow
                if (option != null) {
                    androidx.savedstate.SavedStateHelpers.logInfo("onClick: %s", 1, "i", arrayOf<Any?>(option))
                    // setChanged(true) is called only on the first change, while the row is still
                    // unchanged.
                    if (!row.changed) row.setChanged(true)
                    // Flags are cleared before option.selected is set, so the new choice is not
                    // reset by the clear.
                    row.clearSelectedFlags()
                    option.selected = true
                    row.updateLastValue()
                    val rowItem = row.item
                    // Only primary items trigger a score recalculation, and a null isPrimary
                    // counts as false. In that case extra must be a VitalsDatasetFragment.
                    if (rowItem != null && rowItem.isPrimary == true) {
                        val fragment = extra as VitalsBaseFragment3
                        (fragment as VitalsDatasetFragment).forceCalculateScore(false)
                    }
                } else {
                    // On clearing, lastValue and lastIndex are blanked after updateLastValue, so
                    // empty strings overwrite whatever it computed.
                    row.clearSelectedFlags()
                    row.updateLastValue()
                    row.lastValue = ""
                    row.lastIndex = ""
                }
            }
            else -> { // DiaryFilterFragment filter chip clicked (ChipView item)
                // item must be a ChipView whose boundObj is a FilterType. After the branch for
                // that type runs, relevantsOnly is always recomputed from the chips at the end.
                val chip = item as ChipView
                val value = chip.boundObj
                val fragment = target as DiaryFilterFragment
                androidx.savedstate.SavedStateHelpers.logDebug("onClick: %s", 1, fragment.logTag, arrayOf<Any?>(chip))
                val logTag = fragment.logTag
                // Show all draws the show-all chip as selected and every other chip in the grid as
                // unselected.
                if (value == FilterType.SHOW_ALL) {
                    androidx.savedstate.SavedStateHelpers.logInfo(
                        "onClick: showAllButton state: %s",
                        1,
                        logTag,
                        arrayOf<Any?>(fragment.showAllButton.checked),
                    )
                    fragment.showAllButton.refreshAppearance(true)
                    Logger2.verbose(logTag, "resetAllFilterButtons")
                    val fragmentView = fragment.view
                    if (fragmentView != null) {
                        val grid = fragmentView.findViewById<GridViewGroup>(2131296796)
                        val count = grid.childCount
                        if (count >= 0) {
                            var i = 0
                            // Visits indexes 0 through count inclusive; at index count getChildAt
                            // returns null, which the null check skips, so each real child is
                            // visited once.
                            while (true) {
                                val child = grid.getChildAt(i)
                                if (child != null) {
                                    val chipView = child as ChipView
                                    Logger2.verbose(logTag, String.format("resetAllFilterButtons: %s", chipView))
                                    // The cast to FilterType throws if a child carries any other
                                    // bound object.
                                    if (chipView.boundObj as FilterType != FilterType.SHOW_ALL) {
                                        chipView.refreshAppearance(false)
                                    }
                                }
                                if (i == count) break
                                i++
                            }
                        }
                    }
                    // Replaces the filter with a fresh, initialized DTO but carries the categories
                    // over, so show all clears every criterion except categories.
                    val oldFilter = fragment.filter.categories
                    fragment.filter = DiaryFilterDTO()
                    fragment.filter.initialize()
                    fragment.filter.categories = oldFilter
                } else if (value == FilterType.RELEVANT) {
                    // A checked chip sets relevantsOnly to true and unselects show all. An
                    // unchecked one sets it to null, not false, and show all is reselected only
                    // when isFilterEmpty holds.
                    if (chip.checked) {
                        fragment.filter.relevantsOnly = true
                        fragment.showAllButton.refreshAppearance(false)
                    } else {
                        fragment.filter.relevantsOnly = null
                        if (fragment.isFilterEmpty()) fragment.showAllButton.refreshAppearance(true)
                    }
                } else if (value == FilterType.STATUS) {
                    // Converts the stored status codes to NoteStatus values for preselection;
                    // filter.status must be non-null here.
                    val selectedList = ArrayList<NoteStatus>()
                    for (s in fragment.filter.status!!) selectedList.add(FileTypeResolver.toNoteStatus(s.toInt()))
                    val activity = fragment.drActivity
                    // Without an attached activity no dialog opens, although the status list has
                    // already been built.
                    if (activity != null) {
                        val patient = fragment.chartData!!
                        val listener = fragment.eventCallback
                        Logger2.verbose(activity.logTag, "showSelectNoteStatusDialog")
                        val dialog = DiaryStatusDialog(activity)
                        dialog.listener = listener
                        dialog.patient = patient
                        val selectedItems = dialog.selected
                        selectedItems.clear()
                        Logger2.debug(dialog.tag, String.format("setSelectedItems: selectedItems=%s", selectedList))
                        // Adds a copy of the list, so later edits to selectedList don't change the
                        // dialog's selection.
                        selectedItems.addAll(selectedList.clone() as Collection<NoteStatus>)
                        // DismissClearer index 7 is the dismiss listener, and after show the
                        // dialog is recorded as the activity's activeDialog.
                        dialog.setOnDismissListener(DismissClearer(activity, 7))
                        dialog.show()
                        activity.activeDialog = dialog
                    }
                } else if (value == FilterType.MEDIA) {
                    // Follows the same flow as the status branch, with media codes mapped to
                    // AttachmentType and a CallbackDispatcher(8, fragment) as the listener.
                    val mediaList = ArrayList<AttachmentType>()
                    for (s in fragment.filter.media!!) mediaList.add(AttachmentTypeMapper.toAttachmentType(s.toInt()))
                    val activity = fragment.drActivity
                    if (activity != null) {
                        val patient = fragment.chartData!!
                        val listener = app.vitals.datasets.CallbackDispatcher(8, fragment)
                        Logger2.verbose(
                            activity.logTag,
                            String.format("showSelectMediaTypesDialog: patient=%s, items=%s", patient, mediaList),
                        )
                        val dialog = DiaryMediaDialog(activity)
                        dialog.listener = listener
                        dialog.patient = patient
                        val selectedItems = dialog.selected
                        selectedItems.clear()
                        Logger2.debug(dialog.tag, String.format("setSelectedItems: selectedItems=%s", mediaList))
                        selectedItems.addAll(mediaList.clone() as Collection<AttachmentType>)
                        dialog.setOnDismissListener(DismissClearer(activity, 4))
                        dialog.show()
                        activity.activeDialog = dialog
                    }
                } else if (value == FilterType.TAG) {
                    // Resolves each stored tag id to a DiaryTag by scanning the tags of extra,
                    // which must be a DiaryMetadataDTO here. When several tags share the id the
                    // first one wins; an id with no match leaves matches empty and matches[0]
                    // throws.
                    val selectedTags = ArrayList<DiaryTag>()
                    Logger2.info(logTag, String.format("DEBUG TAGS=%s", fragment.filter.tags))
                    for (tagId in fragment.filter.tags!!) {
                        val matches = ArrayList<DiaryNoteTagDTO>()
                        for (candidate in (extra as DiaryMetadataDTO).tags!!) {
                            if (toDiaryTag(candidate).id == tagId.toInt()) matches.add(candidate)
                        }
                        val tag = toDiaryTag(matches[0])
                        selectedTags.add(tag)
                    }
                    val activity = fragment.drActivity
                    if (activity != null) {
                        val patient = fragment.chartData!!
                        val tags = ArrayList<DiaryTag>()
                        val module = activity.drModule
                        // The tags offered in the dialog come from the module's metadata for the
                        // patient id, while the preselected ones were resolved against extra.
                        val metadata = if (module != null) module.getPatientMetadata(patient.patientId) else null
                        // tags available for the patient, read from the module's snapshot
                        if (metadata == null) {
                            // With no module or no metadata, the tags dialog still opens, but with
                            // an empty list of available tags.
                            Logger2.warn(activity.logTag, "getTagsFromSnapshot: WARN! missing configuration")
                        } else {
                            Logger2.verbose(
                                activity.logTag,
                                String.format("getTagsFromSnapshot: found %d items", metadata.tags!!.size),
                            )
                            for (dto in metadata.tags!!) {
                                tags.add(toDiaryTag(dto))
                            }
                        }
                        // chartData is read again here; it is the same non-null value held in
                        // patient.
                        activity.showSelectTagsDialog(fragment.chartData!!, tags, selectedTags, fragment.uiCallback)
                    }
                } else if (value == FilterType.AUTHOR) {
                    // The filter holds only author identifiers, so each DiaryAuthor is built with
                    // empty strings in its other three fields.
                    val selectedAuthors = ArrayList<DiaryAuthor>()
                    for (author in fragment.filter.authors!!) {
                        selectedAuthors.add(DiaryAuthor(author, "", "", ""))
                    }
                    val activity = fragment.drActivity
                    if (activity != null) {
                        val patient = fragment.chartData!!
                        val onResetClick = fragment.callbackHandler
                        Logger2.verbose(activity.logTag, "showSelectAuthorDialog")
                        // Unlike the status and media dialogs, the author dialog opens only when
                        // the activity has no active dialog.
                        if (activity.activeDialog == null) {
                            val dialog = DiaryAuthorDialog(activity)
                            dialog.listener = onResetClick
                            dialog.itemSelector = patient
                            val selectedItems = dialog.selectedRecords
                            selectedItems.clear()
                            Logger2.debug(dialog.tag, String.format("setSelectedItems: selectedItems=%s", selectedAuthors))
                            selectedItems.addAll(selectedAuthors.clone() as Collection<DiaryAuthor>)
                            dialog.setOnDismissListener(DismissClearer(activity, 3))
                            dialog.show()
                            activity.activeDialog = dialog
                        }
                    }
                } else if (value == FilterType.CALENDAR) {
                    // Any exception thrown while reading the date range or opening a dialog is
                    // logged with its message, and the click has no further effect.
                    try {
                        val dateRange = fragment.filter.getStarEndDateFilter()
                        val activity = fragment.drActivity
                        // With both a range and an activity, the signature dialog receives start
                        // and end as longs. Otherwise the range picker opens with the range, which
                        // may be null.
                        if (dateRange != null && activity != null) {
                            activity.showNoteSignatureDialog(
                                fragment.chartData!!,
                                (dateRange.first as Number).toLong(),
                                (dateRange.second as Number).toLong(),
                                fragment.chapterRanges as ArrayList<Any?>,
                                fragment.delegatingCallback,
                            )
                        } else {
                            // activity!! throws a NullPointerException when no activity is
                            // attached, and the catch below logs it.
                            fragment.dateRanges.show(activity!!, dateRange, ClickAction2(10, fragment))
                        }
                    } catch (e: Exception) {
                        androidx.savedstate.SavedStateHelpers.logWarn("DRDateRangePicker: ERR: %s", 1, logTag, arrayOf<Any?>(e.message))
                    }
                }

                // Runs after every chip type, including show all, and rebuilds relevantsOnly from
                // the relevant chip as true or null; fragment.view is asserted non-null here.
                Logger2.debug(logTag, "calculateOtherFilters")
                val grid = fragment.view!!.findViewById<GridViewGroup>(2131296796)
                val count = grid.childCount
                if (count >= 0) {
                    var i = 0
                    while (true) {
                        // Uses the same inclusive loop as the reset above: the index equal to
                        // count yields null and is skipped.
                        if (grid.getChildAt(i) != null) {
                            val child = grid.getChildAt(i) as ChipView
                            if (child.boundObj as FilterType == FilterType.RELEVANT) {
                                fragment.filter.relevantsOnly = if (child.checked) true else null
                            }
                        }
                        if (i == count) break
                        i++
                    }
                }
            }
        }
    }

    /**
     * ID, Tag and Color must be present or !! throws a NullPointerException, while a missing Index
     * defaults to 0.
     */
    private fun toDiaryTag(tagDTO: DiaryNoteTagDTO): DiaryTag {
        val id = tagDTO.ID!!
        val tag = tagDTO.Tag!!
        val color = tagDTO.Color!!
        val index = tagDTO.Index ?: 0
        return DiaryTag(id, index, tag, color)
    }

    /**
     * info is not read. target must be a PatientPagesFragment and extra the DomainItem to open,
     * and the page's type flags decide which widget fragment its activity starts.
     */
    override fun onError2(info: UMSError?) {
        val page = target as PatientPagesFragment
        Logger2.verbose(
            PatientPagesFragment::class.java.simpleName,
            String.format(
                "fetchWidgets::onCompete isLaboratoryPage=%s, isMicrobiologyPage=%s, isGridPage=%s",
                page.hasLaboratory,
                page.hasMicrobiology,
                page.hasGrid,
            ),
        )
        val pageInfo = extra as DomainItem
        // Flags are tested in the order laboratory, microbiology, grid, so a page with several
        // flags set opens the first match. With none set, the plain widgets fragment opens, and
        // nothing happens when olActivity is null.
        when {
            page.hasLaboratory -> {
                // olItem must be the page's ResultHolder whenever an activity is present.
                page.olActivity?.let { act ->
                    act.startWidgetLaboratoryFragment(page.olItem as ResultHolder, pageInfo)
                }
            }
            page.hasMicrobiology -> {
                page.olActivity?.let { act ->
                    act.startWidgetMicrobiologyFragment(page.olItem as ResultHolder, pageInfo)
                }
            }
            page.hasGrid -> {
                page.olActivity?.let { act ->
                    val resultHolder = page.olItem as ResultHolder
                    val logTag = act.TAG
                    Logger2.verbose(logTag, "startWidgetGenericGridFragment")
                    // Without the online module no grid page is started.
                    if (act.olModule != null) {
                        act.syncDrawerToggle()
                        val fragmentManager = act.supportFragmentManager
                        val gridFragment = GenericGridFragment()
                        gridFragment.patientHolder = resultHolder
                        Logger2.verbose(gridFragment.logTag, String.format("setOLPage: current page: %s", pageInfo))
                        gridFragment.currentPage = pageInfo
                        val widgets = gridFragment.widgets
                        widgets.clear()
                        // Clears the list first, then copies the page's widgets into the fragment,
                        // skipping those that AppUtils.isWidgetExcluded rejects.
                        for (widget in gridFragment.currentPage.widgets) {
                            if (!AppUtils.isWidgetExcluded(widget)) {
                                widgets.add(widget as WidgetPatientData)
                            }
                        }
                        val simpleName = GenericGridFragment::class.java.simpleName
                        // commit throws IllegalStateException once the activity's state is saved.
                        // The retry with commitAllowingStateLoss still shows the page, but the
                        // transaction may be lost on restore, so a warning is logged.
                        try {
                            fragmentManager.beginTransaction().replace(R.id.menu_nav_host_fragment, gridFragment, simpleName)
                                .addToBackStack(simpleName).commit()
                        } catch (e: IllegalStateException) {
                            fragmentManager.beginTransaction().replace(R.id.menu_nav_host_fragment, gridFragment, simpleName)
                                .addToBackStack(simpleName).commitAllowingStateLoss()
                            Logger2.warn(logTag, "startWidgetGenericGridFragment: WARN: fragment Pages: state loss!")
                        }
                    }
                }
            }
            else -> {
                page.olActivity?.let { act ->
                    act.startWidgetsFragment(page.olItem as ResultHolder, pageInfo)
                }
            }
        }
    }

    /**
     * target must be a DomainListAdapter3 whose context is an IDActivity. On error a toast shows;
     * on success a DispatchRunnable2 of kind 8 carrying extra as a ListHolder and the resource
     * runs on the UI thread.
     */
    override fun onDownloadResult(resource: ResourceInfo, error: ErrorInfo?) {
        val adapter = target as DomainListAdapter3
        if (error != null) {
            ToastUtils.showToast(adapter.context as IDActivity, adapter.context.resources.getString(2131952051))
        } else {
            (adapter.context as IDActivity).runOnUiThread(
                DispatchRunnable2(8, extra as ListHolder, resource),
            )
        }
    }
}
