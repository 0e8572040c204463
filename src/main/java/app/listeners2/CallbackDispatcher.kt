/*
 * Routes callbacks from many screens through one class. The constructor fixes an integer kind and
 * a target object. Some methods branch on kind, cast target to the type that branch expects, and
 * act on it. Other methods always cast target to one fixed type. Both fields are read-only after
 * construction, so each instance always takes the same branches. A kind paired with a target of
 * the wrong runtime type throws ClassCastException when the first cast runs.
 */
package app.listeners2

import app.archive.Logger2
import app.barcode.PreallocatedFailure
import app.clicks.MultiTypeHandler
import app.concurrent.DaemonThreadFactory
import app.dataset.details.AudioPlayUpdateRunnable
import app.dataset.details.DatasetDetailsDialog
import app.dialog.ConfirmCallback
import app.dialog.ErrorCallback
import app.dialog.ResultCallback
import app.diary.model2.DiaryMedia
import app.diary.ui.DiaryFilterFragment
import app.diary.ui.PatientNotesFragment
import app.error.ServerError
import app.form.ui.NoteExpandListener
import app.mypatients.PatientSearchFragment
import app.model4.PlaybackSession
import app.modules.BackPressCallback
import app.modules2.ModuleBase
import app.motion.MotionUtils
import app.online.ui.LaboratoryPageFragment
import app.online.ui.OnlineWidgetsFragment
import app.online.ui.OnlineWidgetsFragment2
import app.reedsolomon.GenericGF
import app.reedsolomon.ReedSolomonException
import app.reflect.JavaClassRef
import app.scope2.LazyPackageFragment
import app.ui.attachment.AttachmentView
import app.vitals.datasets.VTAudioFragment
import app.vitals.datasets.VTPatientDatasetsFragment
import app.vitals.datasets.VitalsBaseFragment3
import app.vitals.datasets.VitalsHistoryFragment
import android.view.View
import androidx.savedstate.SavedStateUtils
import com.dorsaza.app.digistatmobile.modules.diary.ui.note.DRNoteAttachmentsUI
import com.dorsaza.app.digistatmobile.modules.online.OLActivity
import com.dorsaza.commonlib.IGenericClickListener
import com.dorsaza.commonlib.exception.UMSError
import core.DomainItem
import java.io.File
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.incremental.components.NoLookupLocation as LookupLocation
import app.providers.PackageFragmentProvider
import app.events.DiaryEventListener
import state.MediaTypeResolver
import types.MediaType

/**
 * Shared callback object: [kind] selects which handler runs, [target] is the object it acts on.
 */
class CallbackDispatcher : NoteExpandListener, ConfirmCallback, IGenericClickListener, ErrorCallback, DiaryEventListener, ResultCallback, BackPressCallback {
    /**
     * Branch selector. Values tested below are 1, 2, 3, 4, 7, 10 and 11. In onConfirm, onSuccess
     * and onItemToggled any other value falls into the else branch. In onError any other value
     * does nothing.
     */
    val kind: Int
    /**
     * Receiver of the callback. Its runtime type must match what the method for this kind casts it
     * to. Only accept passes it on while it may be null.
     */
    val target: Any?

    constructor(kind1: Int, target1: Any?) {
        kind = kind1
        target = target1
    }

    /**
     * Builds kind 5 with a MultiTypeHandler target, the type processBuffer casts to.
     */
    constructor() : this(5, MultiTypeHandler(27, GenericGF.AZTEC_PARAM_6))
    /**
     * Builds kind 0 with a pool that has no core threads and no thread limit. The SynchronousQueue
     * hands each task straight to a thread, creating one when none is idle. Idle threads end after
     * 60 seconds.
     */
    constructor(threadFactory: DaemonThreadFactory) : this(
        0, ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue(), threadFactory)
    )


    private fun reportError(error: UMSError) {}


    private fun reportFailure(error: UMSError) {}

    private fun reportCancel(error: UMSError) {}

    /**
     * Kinds 2, 7 and the else branch press back on the target fragment's activity. Kind 3
     * refreshes the history page and kind 4 reloads datasets. Every unlisted kind, 11 included, is
     * cast to PatientNotesFragment.
     */
    override fun onConfirm() {
        when (kind) {
            2 -> {
                val activity = (target as VitalsBaseFragment3).activity
                // A fragment that is not attached has no activity, so nothing happens.
                if (activity == null) {
                    return
                }
                activity.onBackPressedDispatcher?.onBackPressed()
            }
            3 -> (target as VitalsHistoryFragment).forceRefreshPage()
            4 -> (target as VTPatientDatasetsFragment).loadPatientDatasets()
            7 -> {
                val activity = (target as OnlineWidgetsFragment2).activity
                if (activity == null) {
                    return
                }
                activity.onBackPressedDispatcher?.onBackPressed()
            }
            else -> {
                val activity = (target as PatientNotesFragment).activity
                if (activity == null) {
                    return
                }
                activity.onBackPressedDispatcher?.onBackPressed()
            }
        }
    }

    /**
     * Unlike onConfirm, kind 3 does nothing here. There is no else branch, so unlisted kinds are
     * ignored.
     */
    override fun onError(error: UMSError) {
        when (kind) {
            2 -> {
                val activity = (target as VitalsBaseFragment3).activity
                if (activity == null) {
                    return
                }
                activity.onBackPressedDispatcher?.onBackPressed()
            }
            3 -> {}
            4 -> (target as VTPatientDatasetsFragment).loadPatientDatasets()
            7 -> {
                val activity = (target as OnlineWidgetsFragment2).activity
                if (activity == null) {
                    return
                }
                activity.onBackPressedDispatcher?.onBackPressed()
            }
            10 -> {}
            11 -> {
                val activity = (target as PatientNotesFragment).activity
                if (activity == null) {
                    return
                }
                activity.onBackPressedDispatcher?.onBackPressed()
            }
        }
    }


    /**
     * Picks the codewords of the given mode out of the buffer, corrects them
     * and writes the corrected data bytes back in place.
     */
    @Throws(PreallocatedFailure::class)
    fun processBuffer(bs: ByteArray, offset: Int, dataLength: Int, eccLength: Int, mode: Int) {
        // Length of the interleaved region starting at offset, data and ECC together.
        val total = dataLength + eccLength
        // Mode 0 takes every byte. Mode 1 takes even indices and mode 2 takes odd ones, through
        // idx % 2 == mode - 1. For total 10 and mode 2, indices 1, 3, 5, 7 and 9 fill ints[0..4].
        val step = if (mode == 0) 1 else 2
        val ints = IntArray(total / step)

        for (idx in 0 until total) {
            if (mode == 0 || idx % 2 == mode - 1)
                // Masks with 255 so each byte becomes an unsigned value from 0 to 255.
                ints[idx / step] = bs[idx + offset].toInt() and 255
        }
        try {
            (target as MultiTypeHandler).correctErrors(eccLength / step, ints)
        } catch (exception: ReedSolomonException) {
            // Reed-Solomon failure surfaces only as PreallocatedFailure, the type declared by
            // @Throws.
            throw PreallocatedFailure.getInstance()
        }

        // Copies back only the data part, using the same index selection. ECC bytes in bs are left
        // as they were, and only changes made to ints in place reach bs.
        for (idx in 0 until dataLength) {
            if (mode == 0 || idx % 2 == mode - 1) {
                bs[idx + offset] = ints[idx / step].toByte()
            }
        }
    }

    override fun accept(module: ModuleBase) {
        // Hands the target, possibly null, to the module's logout handler.
        module.onLogout(target as ServerError?)
    }

    /**
     * Kind 10 applies a chosen status list to the diary filter. Every other kind removes
     * attachment views for a deleted DiaryMedia.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            10 -> {
                val statuses: ArrayList<MediaTypeResolver> = result as ArrayList<MediaTypeResolver>
                val fragment: DiaryFilterFragment = target as DiaryFilterFragment
                val status = fragment.filter.status as ArrayList<Int>
                // Clears the existing list in place, so the filter keeps the same list object,
                // then refills it with each resolver's value.
                status.clear()

                for (statusItem in statuses) {
                    (fragment.filter.status as ArrayList<Int>).add(statusItem.value)
                }

                Logger2.verbose(fragment.logTag5, String.format("dialogStatusesHandler::onSuccess: %s", fragment.filter.status))

                // The status button is shown as active when at least one status was chosen.
                fragment.statusButton.refreshAppearance(statuses.isNotEmpty())

                // "Show all" is switched off while the status button is pressed. It is switched on
                // only if the whole filter is empty, and otherwise left unchanged.
                if (fragment.statusButton.pressed) {
                    fragment.showAllButton.refreshAppearance(false)
                } else if (fragment.isFilterEmpty()) {
                    fragment.showAllButton.refreshAppearance(true)
                }
            }
            else -> {
                // Results that are not DiaryMedia are ignored.
                if (result is DiaryMedia) {
                    val media = result
                    val defaultValue = DRNoteAttachmentsUI.DEFAULT_VALUE
                    val group = target as DRNoteAttachmentsUI
                    var index = 0
                    val childCount = group.childCount
                    while (index < childCount) {
                        val childAt = group.getChildAt(index)
                        if (childAt is AttachmentView) {
                            val attachment = childAt.attachment
                            if (attachment != null) {
                                val uuid = media.uuid
                                // A view matches when its attachment uuid equals the deleted
                                // media's uuid. Views without an attachment are skipped.
                                if (attachment.uuid == uuid) group.removeView(childAt)
                            }
                        }
                        ++index
                    }
                }
            }
        }
    }

    /**
     * Kind 1 drives the audio gallery of VTAudioFragment. Every other kind drives the audio
     * options of DatasetDetailsDialog.
     */
    override fun onItemToggled(position: Int, mediaItemLocal: PlaybackSession) {
        when (kind) {
            1 -> {
                Logger2.verbose("b", String.format("AudioGalleryClickListener::onClick: %s", mediaItemLocal))
                // The session label is used as a local file path.
                val exists = File(mediaItemLocal.label).exists()
                val fragment = target as VTAudioFragment
                // For a missing file, the method returns early, without flagging an error, if a
                // dataset item has the same remote id ignoring case. Otherwise the item is marked
                // in error and only its row is redrawn.
                if (!exists) {
                    for (item in fragment.actualDatasetItems) {
                        if (item.getRemoteId().equals(mediaItemLocal.getRemoteId(), ignoreCase = true)) {
                            return
                        }
                    }
                    mediaItemLocal.inError = true
                    val adapter = fragment.listAdapter
                    if (adapter != null) {
                        adapter.notifyItemChanged(position)
                    }
                } else {
                    for (item in fragment.actualDatasetItems) {
                        // Every other item is marked not playing. This check is case-sensitive,
                        // unlike the one above.
                        if (item.getRemoteId() != mediaItemLocal.getRemoteId()) {
                            item.isPlaying = false
                        }
                    }

                    // Tapping a playing item stops playback and clears currentPosition to -1.
                    // Tapping any other item stops the player, records its position and loads its
                    // file.
                    if (mediaItemLocal.isPlaying) {
                        val player = fragment.mediaPlayer
                        player.stop()
                        fragment.currentPosition = -1
                    } else {
                        val player = fragment.mediaPlayer
                        player.stop()
                        fragment.currentPosition = position
                        fragment.context
                        player.loadFile(mediaItemLocal.label, mediaItemLocal.getRemoteId())
                    }
                }
            }
            else -> {
                // When the file is missing this branch changes nothing.
                if (File(mediaItemLocal.label).exists()) {
                    val dialog = target as DatasetDetailsDialog
                    for (dataset in dialog.items) {
                        if (dataset.type == MediaType.AUDIO) {
                            for (option in dataset.options as ArrayList<PlaybackSession>) {
                                // In audio datasets, every other option that is playing is stopped
                                // and a UI update with code 0 is posted to the main thread.
                                if (!option.getRemoteId().equals(mediaItemLocal.getRemoteId(), ignoreCase = true) && option.isPlaying) {
                                    option.isPlaying = false
                                    val activity = dialog.activity
                                    activity.runOnUiThread(AudioPlayUpdateRunnable(dialog, option, 0))
                                }
                            }
                        }
                    }

                    // A playing item is stopped. Otherwise the player is stopped and then asked to
                    // play this file. The boolean result picks code 1 after stopping again, or
                    // code 2 after marking the item as playing.
                    if (mediaItemLocal.isPlaying) {
                        val player = dialog.mediaPlayer!!
                        player.stopPlayer()
                    } else {
                        val player = dialog.mediaPlayer!!
                        player.stopPlayer()
                        val audioPlayer = dialog.mediaPlayer!!
                        val success = audioPlayer.playAudio(mediaItemLocal.label, mediaItemLocal.getRemoteId())
                        if (!success) {
                            val failedPlayer = dialog.mediaPlayer!!
                            failedPlayer.stopPlayer()
                            val activity = dialog.activity
                            activity.runOnUiThread(AudioPlayUpdateRunnable(dialog, mediaItemLocal, 1))
                        } else {
                            mediaItemLocal.isPlaying = true
                            val activity = dialog.activity
                            activity.runOnUiThread(AudioPlayUpdateRunnable(dialog, mediaItemLocal, 2))
                        }
                    }
                }
            }
        }
    }

    override fun onClick(item: Any?) {
        // The item must be a DomainItem, or the cast throws.
        val patient: DomainItem = item as DomainItem
        Logger2.verbose("l", String.format("onItemClick: patient=%s", patient))
        val fragment: PatientSearchFragment = target as PatientSearchFragment
        // On confirmation the search screen's activity takes the patient.
        fragment.activity.showSelectPatientDialog(patient, object : ConfirmCallback {
            override fun onConfirm() {
                fragment.activity?.onPatientSelected(patient.patient)
            }

            override fun onError(error: UMSError) {
            }
        })
    }


    /**
     * Renders the lab grid with timing logs. If the grid has data, it shows the values list and
     * checks whether the time-zone offset differs between the start date and the end date.
     */
    override fun onError2(error: UMSError) {
        val fragment = target as LaboratoryPageFragment

        Logger2.verbose(fragment.logTag, String.format("Performance check lab: grid rendering start"))
        fragment.showDataAsGrid()
        Logger2.verbose(fragment.logTag, String.format("Performance check lab: grid rendering end"))

        if (!fragment.gridData.data.isEmpty()) {
            fragment.hideLoader()
            fragment.valuesRecyclerView.visibility = View.VISIBLE
            fragment.viewEmptyState.visibility = View.GONE

            val offset1 = MotionUtils.getTimeZoneOffsetHours(fragment.startDate.time)
            val offset2 = MotionUtils.getTimeZoneOffsetHours(fragment.endDate.time)
            val diff: Int
            // Example: offset1 = 1 and offset2 = 2 give diff 1, which shows alert 1. Offsets of 2
            // and 1 give diff -1, which shows alert 2.
            val is_changed = offset1 != offset2

            if (is_changed) {
                fragment.timezoneChangeViewContainer.visibility = View.VISIBLE
                diff = if (offset1 > offset2) {
                    offset2 - offset1
                } else {
                    offset2 - offset1
                }
                if (diff > 0) {
                    fragment.timezoneChangeImageAlert1.visibility = View.VISIBLE
                    fragment.timezoneChangeImageAlert2.visibility = View.GONE
                } else {
                    fragment.timezoneChangeImageAlert1.visibility = View.GONE
                    fragment.timezoneChangeImageAlert2.visibility = View.VISIBLE
                }
            }
            else {
                // With equal offsets diff is only logged, and the alert container is not touched.
                diff = 0
            }

            SavedStateUtils.logInfo("handleDatezoneChangeAlertView offset1=%d, offset2=%d, diff=%d, is_changed=%s", 4, fragment.logTag, arrayOf<Any?>(offset1, offset2, diff, is_changed))
        }

        // Logged whether or not the grid had data.
        SavedStateUtils.logInfo("Performance check lab: End", 0, fragment.logTag, arrayOf<Any?>())
    }

    /**
     * Resolves a nested class by first resolving its declaring class, recursing once per nesting
     * level. It then looks up the simple name in that class's static scope. A top-level class is
     * looked up by simple name in the first package fragment the target provider returns for its
     * parent package. The result is null when any step finds nothing or the classifier is not a
     * ClassDescriptor.
     */
    fun resolveClassDescriptor(javaClass: JavaClassRef): ClassDescriptor? {
        val fqName = javaClass.getFqName()
        val jClass: Class<*> = javaClass.jClass
        val declaringClass = jClass.getDeclaringClass()
        val outerClass = if (declaringClass != null) JavaClassRef(declaringClass) else null

        if (outerClass != null) {
            val outerDescriptor = resolveClassDescriptor(outerClass)
            val scope = if (outerDescriptor != null)
                outerDescriptor.getStaticScope()
            else
                null
            val classifier = if (scope != null)
                scope.getContributedClassifier(Name.identifier(jClass.simpleName), LookupLocation.FROM_JAVA_LOADER)
            else
                null

            if (classifier is ClassDescriptor) {
                return classifier
            }
        }
        else {
            val parentName = fqName.parent()
            // Only the first fragment for the package is consulted.
            val packageFragment = (target as PackageFragmentProvider).getPackageFragments(parentName).firstOrNull()

            if (packageFragment != null) {
                val innerScope = packageFragment.scope.innerScope
                return innerScope.resolveClassifier(Name.identifier(jClass.simpleName), javaClass)
            }
        }
        return null
    }

    override fun onRetry() {
        val fragment = target as OnlineWidgetsFragment
        val activity: OLActivity? = fragment.olActivity
        // Without an OLActivity the retry is dropped and no loader is shown.
        if (activity == null) {
            return
        }
        fragment.showLoader()
        // Re-requests the widgets for the page currently displayed.
        activity.requestPageWidgets(fragment.currentPage.pageId)
    }
}
