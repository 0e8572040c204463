/*
 * Routes callbacks from dialogs, lists, notifications, audio playback and page loads to one owner
 * object, and picks the behaviour by the integer kind or by the interface method that was called.
 * Each method casts target to the class it expects and then works through that owner's fields and
 * methods. The work includes finishing or refreshing vitals screens, saving diary notes, inserting
 * phrases into an HTML editor, rendering a microbiology grid, and opening or downloading note
 * attachments. The caller must pair kind with a target of the matching class, because a mismatch
 * fails at the cast with a ClassCastException. Only the two constructor values are kept here, so
 * every effect lands in the target's own fields.
 */
package app.vitals.datasets

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.adapter.RowListener
import app.adapter.TaggedClickListener
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsCounter
import app.analytics.recorder.EventRecorder
import app.collections.ViewUtils
import app.dataset.details.AudioRecordDialog
import app.dialog.ConfirmCallback
import app.dialog.ErrorCallback
import app.dialog.ResultCallback
import app.mappers.DiaryNoteMapper
import app.diary.model2.AudioItem
import app.diary.model2.DiaryEntry
import app.diary.model2.DiaryMedia
import app.diary.model2.DiaryNote
import app.diary.model2.FileItem
import app.diary.model2.MediaType
import app.diary.model2.PictureItem
import app.diary.ui.DiaryFilterFragment
import app.diary.ui.DiaryNoteEditorFragment
import app.diary.ui.DiaryNoteFragment2
import app.diary.ui.PatientNotesFragment
import app.events.DiaryEventListener
import app.archive.Logger2
import app.velrarel.GridLabelInfo
import app.modules.BackPressCallback
import app.error.ServerError
import app.modules2.ModuleBase
import app.notification.SwipeNotificationManager
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule
import app.online.ui.LaboratoryPageFragment
import app.online.ui.MicrobiologyFragment
import app.online.ui.PatientPagesFragment
import app.player.EventListener
import app.ui.attachment.AttachmentThumbnail
import common.ToastUtils
import app.views.ViewListener
import app.velrarel.TimestampKey
import audio.PlaybackListener
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.commonlib.analytics.schema.Measure
import com.dorsaza.commonlib.exception.UMSError
import org.json.JSONObject
import java.util.TreeMap

// Shared callback whose behaviour depends on kind; target is the owner the callback acts on.
class DelegatingCallback(val kind: Int, @JvmField val target: Any?) : ConfirmCallback, DiaryEventListener, ErrorCallback, ResultCallback, RowListener, EventListener, ViewListener, BackPressCallback, PlaybackListener {

    private fun onLoadError(error: UMSError) {}

    private fun onSaveError(error: UMSError) {}

    private fun onDeleteFailed(error: UMSError) {}

    private fun onSyncError(error: UMSError) {}

    private fun onUploadFailed(error: UMSError) {}

    /**
     * Kind 9 expects a DiaryNoteEditorFragment target and a String result. Every other kind treats
     * the result as a Bitmap and the target as an AttachmentThumbnail.
     */
    override fun onSuccess(result: Any?) {
        val owner = target
        when (kind) {
            9 -> {
                // A result that is not a string is only logged as a warning, and the editor text
                // is left unchanged.
                if (result is String) {
                    androidx.savedstate.SavedStateHelpers.logInfo("showSelectStandardPhraseDialog::onSuccess: selection %s", 1, "h",
                            arrayOf<Any?>(result))
                    val editor = (owner as DiaryNoteEditorFragment).htmlTextEditor
                    Log.v("HtmlTextEditor", "addText")
                    // the text is passed as a quoted JS string literal
                    editor.loadUrl("javascript:\$('#summernote').summernote('insertText', " + JSONObject.quote(result) + ");")
                } else {
                    androidx.savedstate.SavedStateHelpers.logInfo("showSelectStandardPhraseDialog::onSuccess: WARN unknown selection %s", 1,
                            "h", arrayOf<Any?>(result))
                }
            }
            else -> {
                // For kinds other than 9, a null or non-Bitmap result throws at this cast.
                val bitmap = result as Bitmap
                val thumbnail = owner as AttachmentThumbnail
                // For example, a 120 by 80 bitmap is logged with "(120x80)".
                val message = String.format("initView::getRoundedCornerBitmapAsync::onSuccess (%dx%d)",
                        bitmap.width, bitmap.height)
                Logger2.info(thumbnail.logTag, message)
                // The bitmap is wrapped with the thumbnail context's resources, so the drawable
                // takes that context's display density.
                thumbnail.imgView.setImageDrawable(BitmapDrawable(thumbnail.context.resources, bitmap))
            }
        }
    }

    /**
     * Kinds 0, 1, 3 and 5 each make a single call on their owner. Every other kind, including 9,
     * treats the target as a DiaryNoteFragment2 and sends its note to be saved.
     */
    override fun onConfirm() {
        when (kind) {
            // Safe calls mean nothing happens when the fragment has no activity.
            0 -> (target as VitalsBaseFragment).vtActivity?.finish()
            1 -> (target as VitalsHistoryFragment).forceRefreshPage()
            3 -> (target as VitalsDatasetFragment).saveDatasetAsync()
            // The back press goes through the activity's dispatcher, so any registered back
            // callbacks run as if the user had pressed back.
            5 -> (target as PatientPagesFragment).olActivity?.onBackPressedDispatcher?.onBackPressed()
            else -> {
                val fragment = target as DiaryNoteFragment2
                val baseActivity = fragment.drActivity
                if (baseActivity != null) {
                    // The service helper and session must be non-null here, or the non-null
                    // assertions throw.
                    val user = baseActivity.serviceHelper!!.userModule.session!!
                    // Clearing the media before adding noteAttachments replaces the list instead
                    // of appending to it. The DTO then carries exactly the current attachments,
                    // with no duplicates from earlier entries.
                    fragment.note!!.media.clear()
                    fragment.note!!.media.addAll(fragment.noteAttachments)
                    val noteDTO = DiaryNoteMapper.toDTO(fragment.note!!, user.userId, user.abbrev)
                    val message = String.format("confirmButtonImage::noteDTO=%s", noteDTO.toString())
                    val tag = fragment.logTag
                    Logger2.info(tag, message)
                    // The flag blocks a second confirm from sending another request. It is set
                    // before the request goes out, and nothing in this method resets it.
                    if (fragment.isSaving) {
                        androidx.savedstate.SavedStateHelpers.logInfo("confirmButtonImage::onClick: saving request already sent", 0, tag,
                                arrayOf<Any?>())
                    } else {
                        fragment.isSaving = true
                        val activity = fragment.drActivity
                        if (activity != null) {
                            // Mode 1 edits the existing patient note; any other mode adds a new
                            // one.
                            if (fragment.mode == 1) {
                                activity.editPatientNote(fragment.patient!!.patientId, noteDTO)
                            } else {
                                activity.addPatientNote(fragment.patient!!.patientId, noteDTO)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Kinds 0, 1 and 3 ignore the error. Kind 5 navigates back, the same as on confirm, and kind 9
     * only logs it. Other kinds match no branch and do nothing.
     */
    override fun onError(e: UMSError) {
        when (kind) {
            0 -> { }
            1 -> { }
            3 -> { }
            5 -> (target as PatientPagesFragment).olActivity?.onBackPressedDispatcher?.onBackPressed()
            9 -> androidx.savedstate.SavedStateHelpers.logInfo("showSelectStandardPhraseDialog::onFailure: reason %s", 1, "h",
                    arrayOf<Any?>(e))
        }
    }

    /**
     * The file tag is not read; the dialog goes back to showing its recorded-audio controls.
     */
    override fun onForcedStop(strFileTag: String) {
        Logger2.info("p", "onForcedStop")
        (target as AudioRecordDialog).showRecordedControls()
    }

    /**
     * The target is passed as the login error and may be null.
     */
    override fun accept(module: ModuleBase) {
        module.onLoginCompleted(target as ServerError?)
    }

    /**
     * A null name becomes an empty string, and the call is then handled exactly like a forced
     * stop.
     */
    override fun onStopped(name: String?) = onForcedStop(name ?: "")

    /**
     * A finished playback leaves the dialog in the same state as a forced stop.
     */
    override fun onPlayCompleted(strFileTag: String) {
        Logger2.info("p", "onPlayCompleted")
        (target as AudioRecordDialog).showRecordedControls()
    }

    /**
     * Removes the swiped notification and, when an SCMModule listens, reports the swipe and clears
     * that module's notifications.
     */
    override fun onNotificationSwiped() {
        val manager = target as SwipeNotificationManager
        val listener = manager.listener
        Logger2.debug("b", "Swipe! --- listener: " + (if (listener == null) "null" else listener.javaClass.simpleName))
        Logger2.info("b", "onNotificationSwiped: NotifItem: " + manager.currentItem)
        // The item is read before currentItem is cleared, so the logging and analytics below still
        // see it.
        val item = manager.currentItem
        manager.currentItem = null
        // The view is removed before the listener is checked, so the notification disappears even
        // when no one handles the swipe.
        manager.container.removeView(manager.notificationView)
        // A listener of any class other than SCMModule makes this cast throw.
        val module = manager.listener as SCMModule?
        if (module != null) {
            if (item != null) {
                Logger2.verbose("SCMModule", "onNotificationSwiped: $item")
                // The clinical event carries the item's details text, and the analytics counter
                // records its status level code as a measure.
                DGMClinicalLogHelper.sendClinicalEvent(module, DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_SCM_SWIPE, item.detailsText)
                EventRecorder.recordEvent(AnalyticsCounter(AnalyticsEvent.NOTIF_SWIPE).addMeasure(Measure.LEVEL, item.status.level.code))
                module.notificationGroup?.clearAllNotifications()
                return
            }
            Logger2.info("b", "onNotificationSwiped: WARN: callback not invoked because item is null!")
            return
        }
        Logger2.warn("b", "onSCMNotificationSwiped: WARN: no listener attached to the event!")
    }

    /**
     * Takes the new start and end values and applies them to the diary filter.
     */
    fun onDateChanged(start: Long, end: Long) {
        val fragment = target as DiaryFilterFragment
        val message = String.format("dialogCalendarHandler: onEditDate %s %s", start, end)
        Logger2.info(fragment.logTag, message)
        // The new range is stored before the buttons are redrawn, so the calendar chip sees both
        // dates.
        fragment.filter.setStarEndDateFilter(start, end)
        fragment.updateButtonStates()
    }

    /**
     * Renders the microbiology grid after a load finishes; the error argument is not read. With no
     * header timestamps it shows the empty state. Otherwise it rebuilds the parameter label rows,
     * refreshes both adapters and scrolls to the last column.
     */
    override fun onError2(error: UMSError?) {
        val fragment = target as MicrobiologyFragment
        Logger2.info(fragment.logTag, "renderizeGrid::onCompleted")
        fragment.hideLoader()
        val gridData = fragment.gridData
        val timestamps = ArrayList<Any?>()
        // TreeMap keys iterate in ascending order, so the timestamps come out sorted. The cast
        // throws if headers is not a TreeMap.
        timestamps.addAll((gridData.headers as TreeMap<*, *>).keys)
        val tag = fragment.logTag
        // With no timestamps the empty state is shown and the grid is hidden. The method returns
        // before any labels or adapters are touched.
        if (timestamps.isEmpty()) {
            androidx.savedstate.SavedStateHelpers.logInfo("renderizeGrid: WARN: no data! searchKey=%s", 1, tag, arrayOf<Any?>(fragment.labelFilter))
            fragment.viewEmptyState.visibility = View.VISIBLE
            fragment.view!!.findViewById<View>(2131296480).visibility = View.GONE
            fragment.emptystate_rviewOnlineWidgets_text.visibility = View.VISIBLE
            fragment.emptystate_rviewOnlineWidgets_text.text = fragment.getString(2131952058)
            fragment.viewGrid_container.visibility = View.GONE
            return
        }
        fragment.emptystate_rviewOnlineWidgets_text.visibility = View.GONE
        fragment.viewEmptyState.visibility = View.GONE
        fragment.viewGrid_container.visibility = View.VISIBLE
        val params = gridData.body as ArrayList<*>
        // An empty body only changes the log level. The header container is still cleared below,
        // and the loop adds no rows.
        if (params.isEmpty()) {
            androidx.savedstate.SavedStateHelpers.logWarn("addParamLabels: WARN: adding %d rows..", 1, tag, arrayOf<Any?>(params.size))
        } else {
            androidx.savedstate.SavedStateHelpers.logInfo("addParamLabels: adding %d rows..", 1, tag, arrayOf<Any?>(params.size))
        }
        // When the header container is null the labels are skipped, but the adapters and headers
        // below are still refreshed.
        if (fragment.headerContainer == null) {
            Logger2.warn(tag, "addParamLabels: FATAL ERROR! Some views are null!")
        } else {
            val inflater = LayoutInflater.from(fragment.context)
            // Old rows are removed first, so a repeated render does not stack duplicate labels.
            fragment.headerContainer!!.removeAllViews()
            val size = params.size
            for (index in 0 until size) {
                val param = params[index] as GridLabelInfo
                androidx.savedstate.SavedStateHelpers.logInfo("addParamLabels: adding item #%d %s", 2, tag, arrayOf<Any?>(index, param))
                val row = inflater.inflate(2131493331, null)
                val rowLayout = row.findViewById<LinearLayout>(2131297539)
                val labelContainer = row.findViewById<LinearLayout>(2131297541)
                val valueContainer = row.findViewById<LinearLayout>(2131297543)
                // With a non-null root, inflate attaches the layout and returns the root. So label
                // is labelContainer, and the text view is looked up inside it.
                val label = inflater.inflate(2131493329, labelContainer)
                inflater.inflate(2131493332, valueContainer)
                val labelText = label.findViewById<TextView>(2131297511)
                // For example, label "CRP" with description "serum" shows as "CRP (serum)".
                ViewUtils.setFormattedText(arrayOf<Any?>(param.label, param.description), 2, "%s (%s)", labelText)
                labelText.setTypeface(null, 0)
                // Each row's click listener carries the fragment and that row's parameter.
                row.setOnClickListener(TaggedClickListener(3, fragment, param))
                fragment.headerContainer!!.addView(rowLayout)
            }
        }
        val valuesAdapter = fragment.valuesAdapter
        // These timestamps come from the adapter's own gridData, not from the fragment's, and the
        // list is refilled in place.
        val adapterTimestamps = valuesAdapter.items
        adapterTimestamps.clear()
        adapterTimestamps.addAll((valuesAdapter.gridData.headers as TreeMap<*, *>).keys as Collection<Any>)
        val message = String.format("forceRefreshData: timestamps: %d %s", adapterTimestamps.size, adapterTimestamps)
        Logger2.debug(valuesAdapter.tag, message)
        fragment.valuesAdapter.notifyDataSetChanged()
        val timeHeaders = fragment.headerTimes
        timeHeaders.clear()
        // Only TimestampKey entries are kept for the time header list.
        timeHeaders.addAll(timestamps.filterIsInstance<TimestampKey>())
        fragment.headersTimeAdapter.notifyDataSetChanged()
        val filterInfo = fragment.filterActiveInfoContainer
        val searchKey = fragment.labelFilter
        // The filter bar is hidden only when the search key is empty and the show-only-complete
        // option is off. For example, key "na" shows it.
        filterInfo.visibility = if (searchKey.getKey().length == 0 && !searchKey.isShowOnlyComplete) View.GONE else View.VISIBLE
        // Both lists scroll to the same final index so values stay aligned with their time
        // headers; with 5 headers, both go to position 4.
        if (timeHeaders.size > 1) {
            fragment.valuesRecyclerView.scrollToPosition(timeHeaders.size - 1)
            fragment.listHeadersTime.scrollToPosition(timeHeaders.size - 1)
        }
    }

    /**
     * Retries loading the laboratory page, but only while the fragment is attached to an activity.
     */
    override fun onRetry() {
        val fragment = target as LaboratoryPageFragment
        val activity = fragment.olActivity
        if (activity != null) {
            // The loader is shown before the page's data is fetched again. Without an activity,
            // neither is done.
            fragment.showLoader()
            fragment.fetchPatientData()
        }
    }

    /**
     * Only a DiaryNote whose viewer has image permission is handled. Each picture thumbnail not
     * yet on the device is requested.
     */
    override fun onExpandNote(note: DiaryEntry) {
        val fragment = target as PatientNotesFragment
        val message = String.format("onExpandNote: %s", note)
        val tag = fragment.logTag
        Logger2.info(tag, message)
        if (note is DiaryNote) {
            val permissions = fragment.permissions
            if (permissions != null && permissions.imageView) {
                val attachments = note.media
                Logger2.info(tag, String.format("downloadNoteThumbAttachments: %d items, %d pictures",
                        attachments.size, note.getMediaOfKind(MediaType.PICTURE).size))
                // A note with no media skips the loop entirely; otherwise only the PICTURE media
                // are checked.
                if (!attachments.isEmpty()) {
                    for (attachment in note.getMediaOfKind(MediaType.PICTURE)) {
                        // An unavailable picture is downloaded when an activity exists, and
                        // continue skips the cache log. Available pictures are only logged.
                        if (!attachment.isAvailable(fragment.context!!)) {
                            val activity = fragment.drActivity
                            if (activity != null) {
                                // The patient and its id must be non-null, or the assertions
                                // throw.
                                val patientId = fragment.patient!!.patientId!!
                                val mediaId = attachment.media!!.getID().toString()
                                activity.downloadPatientNoteMediaThumb(patientId, mediaId, attachment.getAttachmentPath()!!)
                            }
                            continue
                        }
                        androidx.savedstate.SavedStateHelpers.logInfo("downloadNoteThumbAttachments: DEBUG: media #%s is already in cache",
                                1, tag, arrayOf<Any?>(attachment.media!!.getID().toString()))
                    }
                }
            }
        }
    }

    /**
     * Opens an attachment already on disk with the viewer for its type. A missing one triggers a
     * toast and a download of the full media to its file path.
     */
    override fun onOpenAttachment(position: Int, attachment: DiaryMedia) {
        val fragment = target as PatientNotesFragment
        val message = String.format("onOpenAttachment: position:%s, type:%s, path:%s",
                position, attachment.kind, attachment.filePath)
        Logger2.info(fragment.logTag, message)
        // The position indexes the fragment's rows, so an out-of-range position throws.
        val note = fragment.rows[position]
        if (attachment.existsOnDisk(fragment.context!!)) {
            if (attachment is PictureItem) {
                // The gallery gets every picture of the note and starts at the tapped one. indexOf
                // returns -1 if that item is not among them.
                val pictures = note.media.filterIsInstanceTo(ArrayList<PictureItem>())
                val activity = fragment.drActivity
                if (activity != null) {
                    activity.startImageViewFragment(fragment.patient!!, note, pictures, pictures.indexOf(attachment))
                }
            } else if (attachment is AudioItem) {
                val activity = fragment.drActivity
                if (activity != null) {
                    activity.showPlayAudioNoteDialog(fragment.patient!!, attachment)
                }
            } else if (attachment is FileItem) {
                val activity = fragment.drActivity
                if (activity != null) {
                    activity.showNoteFileAttachment(fragment.patient!!, attachment)
                }
            }
        } else {
            // The toast needs an activity, but the download below checks the activity separately
            // and still runs when the media record is present.
            val activity = fragment.drActivity
            if (activity != null) {
                ToastUtils.showToast(activity, fragment.getString(2131951974))
            }
            val mediaDTO = attachment.media
            if (mediaDTO != null) {
                val currentActivity = fragment.drActivity
                if (currentActivity != null) {
                    val patientId = androidx.savedstate.SavedStateHelpers.requireNotNullExpression(fragment.patient!!.patientId, "getPatientID(...)")
                    // The media id must be non-null, and the file path must be set, or the
                    // assertions throw.
                    val mediaId = mediaDTO.getID()!!.toString()
                    currentActivity.downloadPatientNoteMedia(patientId, mediaId, attachment.filePath!!)
                }
            }
        }
    }
}
