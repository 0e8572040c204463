/*
 * A single View.OnClickListener handles clicks for many screens. The integer kind picks a branch,
 * target is cast to the adapter, fragment, dialog or view holder that branch expects, and argument
 * is cast to that branch's item type. Most branches hand the item, or just its id, to a nullable
 * listener on the target, so a null listener makes the click do nothing. A few branches do more:
 * bottom-menu module switching with expiry and login checks, delete confirmations gated by edit
 * rights, opening dataset details and showing a media preview. If kind, target and argument don't
 * match, the click fails with ClassCastException; kind 16 and any unlisted kind go to the
 * TextAdapter2 branch.
 */
package app.cynelio.domain

import adapter.IconListAdapter
import adapter.ItemAdapter
import alarms.MinuteLabel
import android.app.Dialog
import android.content.Intent
import android.view.View
import androidx.core.content.ContextCompat
import app.adapter.DiaryEntryAdapter
import app.adapter.SwatchAdapter
import app.adapter.TextAdapter
import app.adapter.TextAdapter2
import app.alarm.rule.AlarmFormula
import app.backpress.BedSummaryItem
import app.backpress.BottomNavMenuController
import app.backpress.PopupMenuAdapter
import app.backpress.ResourceItem
import app.cynelio.listeners.AllergyDialog
import app.cynelio.listeners.NoteRenderer
import app.vitals.row.CallbackHandler
import app.cdss.model.CdssRule
import app.cdss.model.RuleConfig
import app.cdss.ui.FormulaParameterRemoveCallback
import app.cdss.ui.RangeParameterRemoveCallback
import app.cdss.ui.RuleConfigurationsFragment
import app.dataset.details.DatasetDetailsDialog
import app.diary.model2.ColorTag
import app.diary.model2.DateHeaderItem
import app.list.DomainListAdapter3 as DomainListAdapter
import app.form.ui.ActionViewHolder
import app.form.ui.ItemAdapter as DatasetItemAdapter
import app.form.ui.LockableListAdapter
import app.form.ui.DomainAdapter as PatientItemAdapter
import app.form.ui.DatasetDetailsAdapter
import adapters.IndicationAdapter
import adapters.DomainAdapter as PatientIndicationAdapter
import app.adapters.domain.DomainAdapter
import app.adapters.domain.TextAdapter as MinuteLabelAdapter
import app.archive.Logger2
import app.model4.DisplayElement
import app.cdss.items.ItemData
import E6.BitmapSaver
import app.ui.util2.FileUtils
import app.util.DatasetHolder
import app.vitals.datasets.VitalsDatasetFragment
import app.vitals.datasets.VitalsHistoryFragment
import zentalin.ui.CardListAdapter
import zentalin.ui.FormulaAdapter
import zentalin.ui.FormulaSummaryAdapter
import zentalin.ui.PersonListAdapter
import zentalin.ui.ReadingAdapter
import zentalin.ui.TextListAdapter
import com.dorsaza.app.digistatmobile.R
import core.DomainItem
import core.PatientData
import app.diary.model.DomainItem as Page
import device.Device
import app.fennelia.ui.PatientsFragment
import fennelia.ui.BedSummaryAdapter
import fennelia.ui.FormattedItemAdapter
import storage.FileEntry
import app.util.ToastUtils
import vitals.VitalsDismissListener

/**
 * Click listener shared by several screens; [kind] selects the action run on [target] with [argument].
 */
class DomainClickListener(
    val kind: Int,
    val target: Any,
    val argument: Any
) : View.OnClickListener {

    /**
     * The view parameter is never read; every branch works only from the stored target and
     * argument, so one listener instance is bound to one item.
     */
    override fun onClick(view: View) {
        val tgt = target
        val arg = argument
        when (kind) {
            // DomainFragment.onAllergiesLoaded builds this kind with itself and its domain item;
            // the item's logText becomes the allergy dialog content, and nothing is shown when
            // bmActivity is null.
            0 -> {
                (tgt as DomainFragment).apply {
                    bmActivity?.showAllergyDialog((arg as TransferQueueItem).logText)
                }
            }
            // Bottom menu selection: the popup is dismissed first in every case, then tapping the
            // already selected id only re-selects it through selectCurrentItem.
            1 -> {
                val adapter = tgt as PopupMenuAdapter
                val popupMenuAdapter = adapter.clickCallback
                val path = arg as ResourceItem
                (popupMenuAdapter.target as BottomNavMenuController).also { view ->
                    view.popupWindow.dismiss()
                    val path1 = path.resId
                    if (!(view.selectedItemId == path1)) {
                        // This holds only when some menu entry has a versionCode equal to the
                        // tapped resId; when no entry matches, find returns null and nothing is
                        // opened.
                        if (path1 == view.menuEntries.find { it.versionCode == path1 }?.versionCode) {
                            view.findModuleById(path1)?.also { view1 ->
                                if (!view.isOperationAllowed(view1)) {
                                    ToastUtils.showToast(view.activity, ContextCompat.getString(view.activity, R.string.expired))
                                    return
                                }
                                // The login check applies only to modules whose isEnabled() is
                                // true; a disabled module is opened without a logged-in service.
                                if (view1.isEnabled() && !view.serviceHelper.isLoggedIn) {
                                    ToastUtils.showToast(view.activity, ContextCompat.getString(view.activity, R.string.not_logged_in))
                                    return
                                }
                                view.openModule(view1)
                            }
                        }
                    } else {
                        view.selectCurrentItem()
                    }
                }
            }
            2 -> {
                (tgt as FormattedItemAdapter).apply {
                    clickListener?.openDeviceHistory(arg as Device)
                }
            }
            // listener is dereferenced with !!, so a BedSummaryAdapter without a listener throws
            // here, and that listener's target must be a PatientsFragment.
            3 -> {
                (tgt as BedSummaryAdapter).apply {
                    val bed = (arg as BedSummaryItem).bed
                    Logger2.verbose("o", "onItemClick: $bed")
                    // The bed opens in the host activity's detail screen.
                    val fragment = listener!!.target as PatientsFragment
                    fragment.activity.showBedDetail(bed)
                }
            }
            // arg is a View forwarded to info's click handler; the dialog is dismissed whether or
            // not info is set.
            4 -> {
                (tgt as AllergyDialog).apply {
                    info?.onClick(arg as View)
                    dismiss()
                }
            }
            // The note is removed and marked as edited before any view changes. Then the
            // execution-note view is made VISIBLE (0), the clicked view in arg becomes GONE (8),
            // and performClick runs the execution note's own click handler once it is visible.
            5 -> {
                (tgt as NoteRenderer).apply {
                    androidx.savedstate.SavedStateHelpers.logInfo("onClick: viewChangedTimeReason: %s", 1, TAG, arrayOf<Any?>(""))
                    removeNote(5)
                    editedNoteIds.add(5)
                    viewExecutionNote?.visibility = 0
                    (arg as View).visibility = 8
                    viewExecutionNote?.performClick()
                }
            }
            6 -> {
                (tgt as NoteRenderer).apply {
                    // arg must be a String; it is logged, then passed to dialogHelper when one is
                    // set.
                    androidx.savedstate.SavedStateHelpers.logInfo("onClick: property: %s", 1, TAG, arrayOf<Any?>(arg as String))
                    dialogHelper?.onItemClick(arg)
                }
            }
            // Formula delete: a confirmation dialog is shown only when the fragment's ccActivity
            // exists and canEdit() is true, and FormulaParameterRemoveCallback gets the formula
            // and fragment for the confirmed case. Without edit rights the expired toast is shown,
            // and with no activity nothing happens.
            7 -> {
                (tgt as FormulaAdapter).apply {
                    Logger2.debug(tag, String.format("onClick: imgTrash item=%s", arg as AlarmFormula))
                    (uiListener as CallbackHandler?)?.run {
                        (owner as RuleConfigurationsFragment).also { fragment ->
                            Logger2.debug(fragment.logTag, String.format("onFormulaDeleteRequest: item=%s", arg))
                            val ccActivity = fragment.ccActivity
                            if (ccActivity != null && ccActivity.canEdit()) {
                                fragment.ccActivity?.connectionHelper?.showConfirmDialog(
                                    fragment.getString(R.string.delete_confirm),
                                    FormulaParameterRemoveCallback(arg, fragment)
                                )
                            } else if (ccActivity != null) {
                                ToastUtils.showToast(ccActivity, fragment.getString(R.string.expired))
                            }
                        }
                    }
                }
            }
            // Same flow as kind 7 for an ItemData range, reached through the adapter's config
            // instead of a uiListener, and using RangeParameterRemoveCallback.
            8 -> {
                (tgt as ReadingAdapter).run {
                    config?.run {
                        (owner as RuleConfigurationsFragment).also { fragment ->
                            Logger2.debug(fragment.logTag, String.format("onRangeDeleteRequest: item=%s", arg as ItemData))
                            val ccActivity = fragment.ccActivity
                            if (ccActivity != null && ccActivity.canEdit()) {
                                fragment.ccActivity?.connectionHelper?.showConfirmDialog(
                                    fragment.getString(R.string.delete_confirm),
                                    RangeParameterRemoveCallback(fragment, arg)
                                )
                            } else {
                                // This branch also runs when ccActivity is null, and the !! then
                                // throws.
                                ToastUtils.showToast(fragment.ccActivity!!, fragment.getString(R.string.expired))
                            }
                        }
                    }
                }
            }
            9 -> {
                (tgt as CardListAdapter).run {
                    Logger2.verbose(logTag, String.format("checkSelectPatient::onClick"))
                    clickListener?.onItemClick(arg as DomainItem)
                }
            }
            // Kinds 10, 13, 15, 17, 22 and 24 pass only the PatientData id to their listener, not
            // the whole record.
            10 -> {
                (tgt as PersonListAdapter).run {
                    clickListener?.onItemClick((arg as PatientData).id)
                }
            }
            11 -> {
                (tgt as TextListAdapter).apply {
                    clickListener?.onClick(arg as CdssRule)
                }
            }
            12 -> {
                (tgt as FormulaSummaryAdapter).apply {
                    listener?.onClick(arg as RuleConfig)
                }
            }
            13 -> {
                (tgt as DomainListAdapter).run {
                    imageLoader?.onItemClick((arg as PatientData).id)
                }
            }
            14 -> {
                (tgt as IndicationAdapter).run {
                    callback?.onItemClick(arg as FileEntry)
                }
            }
            15 -> {
                (tgt as PatientIndicationAdapter).run {
                    callback?.onItemClick((arg as PatientData).id)
                }
            }
            17 -> {
                (tgt as DomainAdapter).run {
                    clickListener?.onItemClick((arg as PatientData).id)
                }
            }
            18 -> {
                (tgt as MinuteLabelAdapter).run {
                    Logger2.verbose(tag, String.format("onBindViewHolder::onClick: %s", arg as MinuteLabel))
                    listener?.onClick(arg)
                }
            }
            // Vitals history row tap. With no vtActivity nothing happens; without DATASET_EDIT
            // permission, or when canEditPatient is false, control falls through to the expired
            // toast below. Otherwise recentRows is scanned, and the unconditional return after it
            // means no toast appears even when no row matches or the rows are null.
            19 -> {
                (tgt as LockableListAdapter).run {
                    val fragment = clickListener!!.target as VitalsHistoryFragment
                    val title = (arg as DisplayElement).title
                    val vtActivity = fragment.vtActivity
                    if (vtActivity != null) {
                        if (vtActivity.hasPermission("DATASET_EDIT")) {
                            if (vtActivity.canEditPatient(fragment.currentPatient!!)) {
                                fragment.recentRows?.run {
                                    for (row in this) {
                                        // For a patient with hasPhone() true, the locked toast is
                                        // shown once and no dataset is requested.
                                        if (fragment.currentPatient?.item?.patient?.hasPhone() == true) {
                                            val toastActivity = fragment.vtActivity
                                            if (toastActivity != null)
                                                ToastUtils.showToast(toastActivity, String.format(fragment.getString(R.string.datasetNotReady), fragment.getString(R.string.locked)))
                                            return
                                        } else if (row.title.equals(title, ignoreCase = true)) {
                                            val activity = fragment.vtActivity
                                            activity?.requestPatientActualDataset(fragment.currentPatient!!.getPatientId(), title ?: "")
                                            return
                                        }
                                    }
                                }
                                return
                            }
                        }
                        ToastUtils.showToast(vtActivity, fragment.getString(R.string.expired))
                    }
                }
            }
            // Dataset details: the first row whose title equals the tapped title, ignoring case,
            // opens a DatasetDetailsDialog for the current patient and the fragment's dataset.
            20 -> {
                (tgt as DatasetItemAdapter).let {
                    val callbacks = it.callbacks
                    if (callbacks != null) {
                        val title = (arg as DisplayElement).title
                        val fragment = callbacks.target as VitalsHistoryFragment
                        val rows = fragment.recentRows
                        if (rows != null) {
                            for (row in rows) {
                                if (row.title.equals(title, ignoreCase = true)) {
                                    val activity = fragment.vtActivity
                                    if (activity != null) {
                                        val patientItem = fragment.currentPatient!!
                                        val dataset = fragment.dataset
                                        Logger2.verbose(activity.logTag, String.format("showDetailsDialog: actualDataset: %s", row))
                                        val dialog: Dialog = DatasetDetailsDialog(patientItem, activity, dataset, row)
                                        // The dismiss listener is set before show(), and the
                                        // dialog is then stored as the activity's currentDialog.
                                        dialog.setOnDismissListener(VitalsDismissListener(activity, 0))
                                        dialog.show()
                                        activity.currentDialog = dialog
                                    }
                                    // The loop stops at the first match even when vtActivity is
                                    // null and no dialog was opened.
                                    break
                                }
                            }
                        }
                    }
                }
            }
            // Media preview on a view holder. With no mediaModel the left icon is hidden and a
            // warning is logged. A model in error leaves both icons unchanged. Otherwise both
            // icons are shown and the image at mediaModel.label is loaded.
            21 -> {
                (tgt as ActionViewHolder).let {
                    val baseContext = (arg as DatasetDetailsAdapter).activity.baseContext
                    val mediaModel = it.mediaModel
                    val icon = it.leftIcon
                    if (mediaModel != null) {
                        if (!mediaModel.inError) {
                            icon.visibility = 0
                            it.rightIcon.visibility = 0
                            if (FileUtils.fileExists(mediaModel.label)) {
                                // The image is scaled to 400 by 400 and set on the left icon
                                // captured above when the callback runs.
                                BitmapSaver.loadScaled(mediaModel.label, 400, 400, true) { bitmap ->
                                    icon.setImageBitmap(bitmap)
                                }
                            } else {
                                // The file is missing, so only the left icon is hidden; the right
                                // icon stays visible.
                                icon.visibility = 8
                                androidx.savedstate.SavedStateHelpers.logInfo("showMediaImage:: WARN: can not find file in path %s", 1, "w", arrayOf<Any?>(mediaModel.label))
                            }
                        }
                    } else {
                        icon.visibility = 8
                        androidx.savedstate.SavedStateHelpers.logInfo("showMediaImage:: WARN: media is null", 0, "w", arrayOf<Any?>())
                    }
                }
            }
            22 -> {
                (tgt as PatientItemAdapter).run {
                    (itemClickListener)?.onClick((arg as PatientData).id)
                }
            }
            23 -> {
                (tgt as IconListAdapter).run {
                    val page = (arg as Page)
                    Logger2.verbose(tag, String.format("onClick: page=%s", page))
                    listener?.onClick(page)
                }
            }
            24 -> {
                (tgt as ItemAdapter).run {
                    listener?.onClick((arg as PatientData).id)
                }
            }
            25 -> {
                (tgt as VitalsDatasetFragment).run {
                    // A null helpLink is passed on as an empty string, and nothing opens when
                    // vtActivity is null.
                    vtActivity?.openDatasetHelpLink((arg as DatasetHolder).helpLink ?: "")
                }
            }
            26 -> {
                (tgt as SwatchAdapter).run {
                    Logger2.verbose(tag, String.format("onBindViewHolder::onClick: %s", arg as ColorTag))
                    callback?.onClick(arg)
                }
            }
            27 -> {
                (tgt as TextAdapter).run {
                    Logger2.verbose(tag, String.format("onBindViewHolder::onClick: %s", arg as String))
                    callback?.onClick(arg)
                }
            }
            28 -> {
                (tgt as DiaryEntryAdapter).run {
                    // arg must be an Intent; it is started only when the adapter holds an
                    // activity.
                    activity?.startActivity((arg as Intent))
                }
            }
            else -> {
                (tgt as TextAdapter2).run {
                    Logger2.verbose(logTag, String.format("onBindViewHolder::onClick: %s", arg as DateHeaderItem))
                    listener?.onClick(arg)
                }
            }
        }
    }
}

/**
 * The alias is private to this file and names the type of the domain item that kind 0 receives.
 */
private typealias TransferQueueItem = app.transfer.TransferQueue
