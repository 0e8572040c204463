/*
 * One class implements five callback interfaces. The integer type chooses which branch runs in
 * each method, and target is an untyped object cast to the matching class inside that branch. A
 * type paired with the wrong kind of target therefore fails with ClassCastException. The Context
 * constructor pairs type 12 with a preferences file used by the theme and int preference methods,
 * and the no-argument constructor pairs type 3 with an empty stack used by pushRope. Each switch
 * ends with an else branch that catches every type not listed, while accept and onRetry ignore
 * type altogether.
 */
package app.vitals.datasets

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import app.archive.Logger2
import app.coroutine.ShareHelper
import app.dialog.ConfirmCallback
import app.dialog.ResultCallback
import app.diary.model2.MediaType
import app.diary.ui.DiaryFilterFragment
import app.diary.ui.DiaryNoteFragment2
import app.diary.ui.DomainItemsFragment
import app.diary.ui.PatientNotesFragment
import app.diary.ui.PhotoViewerFragment
import app.error.ServerError
import app.events.DiaryEventListener
import app.mappers.DiaryNoteMapper
import app.modules.BackPressCallback
import app.modules2.ModuleBase
import app.mypatients.PatientSearchFragment
import app.online.dialog.TextGridValueDialog
import app.online.ui.LaboratoryPageFragment
import app.online.ui.MicrobiologyFragment
import app.online.ui.OnlineWidgetsFragment2
import app.online.ui.ShareRunnable
import E6.BitmapSaver
import app.rope.RopeConcat
import app.rope.RopeNode
import app.selection.PatientSelectCallback
import app.ui.attachment.AttachmentThumbnail
import app.util3.AppUtils
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDTO
import com.dorsaza.commonlib.IGenericClickListener
import com.dorsaza.commonlib.exception.UMSError
import core.DomainItem
import java.util.Arrays
import java.util.Locale
import java.util.Stack

/**
 * Shared callback implementation; [type] selects which kind of [target] the callbacks are routed to.
 */
class CallbackDispatcher(val type: Int, val target: Any?) : ConfirmCallback, IGenericClickListener, DiaryEventListener, ResultCallback, BackPressCallback {

    /**
     * Mode 0 is Context.MODE_PRIVATE, so the preferences file is private to the app.
     */
    constructor(context: Context) : this(12, context.getSharedPreferences("ONLINEMOBILE_PREFS", 0))

    /**
     * The stack starts empty and is filled only through pushRope.
     */
    constructor() : this(3, Stack<RopeNode>())

    private fun onDownloadError(error: UMSError) {
    }

    private fun onSaveError(error: UMSError) {
    }

    private fun onLoadError(error: UMSError) {
    }

    private fun onUploadError(error: UMSError) {
    }

    private fun onSyncError(error: UMSError) {
    }

    private fun onDeleteError(error: UMSError) {
    }

    /**
     * Type 7 handles sharing from MicrobiologyFragment, and type 8 applies the chosen media types
     * to DiaryFilterFragment. Every other type treats data as a Bitmap for an AttachmentThumbnail.
     */
    override fun onSuccess(data: Any) {
        when (type) {
            7 -> {
                val fragment: MicrobiologyFragment = target as MicrobiologyFragment
                // The !! operators throw NullPointerException if the fragment has no activity or
                // module.
                val module: ModuleBase = fragment.olActivity!!.olModule!!
                val shareMode = module.getShareMode()
                val message = String.format("startShare::onSuccess: shareMode=%d", shareMode)
                Logger2.verbose(fragment.logTag, message)
                val patientLabel: String = AppUtils.buildPatientLabel(fragment.olActivity!!, fragment.olItem)
                val title: String = module.title ?: ""
                val identifier: String = module.identifier ?: ""
                val params = AppUtils.buildPatientPageParams(fragment.olItem,
                    fragment.currentPage)
                // Data that is not a String is ignored. The comparisons ignore case, so
                // "share_link" also matches. With shareMode 2 a link share starts; any other mode
                // sends the query URL as text.
                if (data is String) {
                    if (data.equals("SHARE_LINK", true)) {
                        if (shareMode == 2)
                            ShareHelper.startLinkShare(fragment.olActivity!!, patientLabel, title, identifier, params) else
                            ShareHelper.sendText(fragment.olActivity!!, ShareHelper.buildQueryUrl(title,
                                params))
                    } else if (data.equals("SHARE_IMG", true)) if (shareMode ==
                        2) Thread(ShareRunnable(fragment, true, 1)).start() else Thread(ShareRunnable(fragment, false, 1)).start()
                }
            }
            8 -> {
                val mediaTypes: ArrayList<MediaType> = data as ArrayList<MediaType>
                val fragment: DiaryFilterFragment = target as DiaryFilterFragment
                (fragment.filter.media as ArrayList<Int>).clear()
                mediaTypes.forEach({ mediaType -> (fragment.filter.media as ArrayList<Int>).add(mediaType.value) })
                val message = String.format("dialogMediaTypesHandler::onSuccess: %s", fragment.filter.media)
                Logger2.verbose(fragment.logTag, message)
                val hasMedia: Boolean = !mediaTypes.isEmpty()
                fragment.mediaButton.refreshAppearance(hasMedia)
                // A pressed media button turns the show-all appearance off. Otherwise show-all is
                // turned on only when the whole filter is empty, and it is left alone if not.
                if (fragment.mediaButton.pressed) fragment.showAllButton.refreshAppearance(false) else if (fragment.isFilterEmpty()) fragment.showAllButton.refreshAppearance(true)
            }
            else -> {
                val bitmap: Bitmap = data as Bitmap
                val thumbnail: AttachmentThumbnail = target as AttachmentThumbnail
                val message = String.format("initView::createResizedBitmapAsync::onSuccess (%dx%d)", bitmap.width, bitmap.height)
                Logger2.verbose(thumbnail.logTag, message)
                // The rounded result is delivered through DelegatingCallback type 14 to the same
                // thumbnail.
                BitmapSaver.roundCorners(4, DelegatingCallback(14, thumbnail), bitmap)
            }
        }
    }

    override fun onConfirm() {
        when (type) {
            0 -> {
                // Type 0 comes from the close dialog in ActualDatasetBaseFragment and leaves that
                // screen.
                val fragment: ActualDatasetBaseFragment = target as ActualDatasetBaseFragment
                fragment.vtActivity?.onBackPressedDispatcher?.onBackPressed()
            }
            1 -> {
                val fragment: VitalsHistoryFragment = target as
                    VitalsHistoryFragment
                fragment.forceRefreshPage()
            }
            2 -> {
                val fragment: VTPatientDatasetsFragment = target as
                    VTPatientDatasetsFragment
                fragment.loadPatientDatasets()
            }
            6 -> {
                val fragment: LaboratoryPageFragment = target as LaboratoryPageFragment
                fragment.olActivity?.onBackPressedDispatcher?.onBackPressed()
            }
            9 -> {
                val fragment: PhotoViewerFragment = target as PhotoViewerFragment
                val activity = fragment.diaryActivity
                if (activity != null) {
                    activity.popBackStackTo(DomainItemsFragment::class.java
                        .simpleName)
                    // notesParams is read with !! after the back stack has already been popped, so
                    // a null value throws after navigation has changed.
                    activity.startNotesFragment(fragment.notesParams!!)
                }
            }
            10 -> {
                val fragment: DiaryNoteFragment2 = target as DiaryNoteFragment2
                val activity = fragment.diaryActivity
                if (activity != null) {
                    val userInfo = activity.serviceHelper!!.userModule
                        .session!!
                    val note = fragment.note!!
                    // The note's media is replaced with the fragment's attachments before mapping,
                    // so the DTO carries the current attachments.
                    note.media.clear()
                    note.media.addAll(fragment.noteAttachments)
                    val dto: DiaryNoteDTO = DiaryNoteMapper.toDTO(note, userInfo.userId,
                        userInfo.abbrev)
                    val message = String.format("confirmButtonImage::noteDTO=%s", dto)
                    Logger2.info(fragment.logTag, message)
                    // While isSaving is true, a second confirm only logs. The flag is set before
                    // the request is sent, and nothing in this method resets it.
                    if (fragment.isSaving) androidx.savedstate.SavedStateHelpers.logInfo("confirmButtonImage::onClick: saving request already sent", 0,
                        fragment.logTag, arrayOf<Any?>()) else {
                        fragment.isSaving = true
                        val diaryActivity = fragment.diaryActivity
                        if (diaryActivity != null) diaryActivity.addPatientNote(fragment.patient!!.patientId, dto)
                    }
                }
            }
            else -> {
                // The else branch covers every type not listed above, which must pair with a
                // PatientNotesFragment target.
                val fragment: PatientNotesFragment = target as PatientNotesFragment
                fragment.diaryActivity?.onBackPressedDispatcher?.onBackPressed()
            }
        }
    }

    /**
     * Types 2 and 6 react as they do in onConfirm, and type 11 presses back. Types 0, 1, 8, 9 and
     * 10, among others, do nothing on error.
     */
    override fun onError(reason: UMSError) {
        when (type) {
            2 -> {
                val fragment: VTPatientDatasetsFragment = target as
                    VTPatientDatasetsFragment
                fragment.loadPatientDatasets()
            }
            6 -> {
                val fragment: LaboratoryPageFragment = target as LaboratoryPageFragment
                fragment.olActivity?.onBackPressedDispatcher?.onBackPressed()
            }
            7 -> {
                val fragment: MicrobiologyFragment = target as MicrobiologyFragment
                Logger2.debug(fragment.logTag, "startShare::onFailure")
            }
            11 -> {
                val fragment: PatientNotesFragment = target as PatientNotesFragment
                fragment.diaryActivity?.onBackPressedDispatcher?.onBackPressed()
            }
            else -> {
            }
        }
    }

    /**
     * Splits a rope into leaves in order, left subtree before right, and merges them on the stack
     * so that neighbouring entries fall in increasing size bins. The bins come from the sorted
     * RopeConcat.minLengths array.
     */
    fun pushRope(node: RopeNode) {
        if (node.isLeaf) {
            val size = node.size()
            val minLengths = RopeConcat.minLengths
            // When size is not found, binarySearch returns -(insertionPoint + 1), so this formula
            // gives the largest index whose entry is below size. For the array [1, 2, 3, 5, 8] and
            // size 4, it returns -4 and depthBin becomes 2.
            var depthBin = Arrays.binarySearch(minLengths, size)
            if (depthBin < 0) {
                // not found: take the bin just below the insertion point
                depthBin = -(depthBin + 1) - 1
            }
            // This requires size to lie below the last minLengths entry, so that depthBin + 1 is a
            // valid index.
            val binEnd = minLengths[depthBin + 1]
            val stack = target as Stack<RopeNode>
            // Concatenate the leaf with the top element of the stack.
            if (!stack.isEmpty() && stack.peek().size() < binEnd) {
                val binStart = minLengths[depthBin]
                // concatenate all elements of the stack smaller than this leaf
                var newTree = stack.pop()
                // Entries shorter than the start of the leaf's bin are folded together. Each
                // popped entry lies to the left of the tree built so far, so it becomes the left
                // child.
                while (!stack.isEmpty() && stack.peek().size() < binStart) {
                    val left = stack.pop()
                    // the smaller, left side is on top of the stack
                    newTree = RopeConcat(left, newTree)
                }
                // concatenate resulting tree with the leaf
                var concatenated = RopeConcat(newTree, node)
                // The result keeps absorbing the stack top while that top is smaller than the
                // start of the next bin above the result's size. It stops at the first entry at
                // least that large.
                while (!stack.isEmpty()) {
                    val lengths = RopeConcat.minLengths
                    var bin = Arrays.binarySearch(lengths, concatenated.totalSize)
                    if (bin < 0) {
                        bin = -(bin + 1) - 1
                    }
                    bin++
                    val threshold = lengths[bin]
                    if (stack.peek().size() >= threshold) {
                        break
                    }
                    val left = stack.pop()
                    concatenated = RopeConcat(left, concatenated)
                }
                // The merged tree replaces every entry it absorbed as a single stack entry.
                stack.push(concatenated)
                return
            }
            stack.push(node)
            return
        }
        // A non-leaf node must be a RopeConcat; any other node type throws
        // IllegalArgumentException.
        if (node !is RopeConcat) {
            val className = node.javaClass.toString()
            throw IllegalArgumentException("Has a new type of ByteString been created? Found $className")
        }
        // Pushing left before right keeps the leaves in text order on the stack.
        pushRope(node.left)
        pushRope(node.right)
    }

    override fun accept(module: ModuleBase) {
        // The type is ignored here. A null target passes null to onLoginCompleted.
        val error: ServerError? = target as ServerError?
        module.onLoginCompleted(error)
    }

    override fun onClick(item: Any?) {
        when (type) {
            4 -> {
                val patient: DomainItem = item as DomainItem
                Logger2.verbose("l", String.format("onItemClick: patient=%s", patient))
                val fragment: PatientSearchFragment = target as
                    PatientSearchFragment
                // The select-patient dialog receives a callback holding this dispatcher and the
                // clicked patient.
                fragment.activity.showSelectPatientDialog(patient, PatientSelectCallback(this, patient))
            }
            else -> {
                val dialog: TextGridValueDialog = target as TextGridValueDialog
                Logger2.verbose(dialog.logTag, "onClick::validationHistoryAdapter")
            }
        }
    }

    /**
     * Returns "dark" when the key is missing or stored as an empty string. A stored value is
     * returned as it is.
     */
    fun getDefaultTheme(): String {
        val prefs = target as SharedPreferences
        val theme = prefs.getString("DefaultOnlineMobileTheme",
            "dark")
        if (theme != null && theme.length != 0) {
            return theme
        }
        return "dark"
    }

    fun setDefaultTheme(value: String) {
        // The value is lowercased in the root locale and trimmed, so " Dark " is stored as "dark".
        val theme = value.lowercase(Locale.ROOT).trim()
        val editor = (target as SharedPreferences).edit()
        editor.putString("DefaultOnlineMobileTheme", theme)
        editor.apply()
    }

    fun saveIntPreference(value: Int, pref: String) {
        val editor = (target as SharedPreferences).edit()
        editor.putInt(pref, value)
        // apply() writes the change to disk asynchronously and does not report failure.
        editor.apply()
    }

    /**
     * The type is ignored here. The loader is shown and the current page's widgets requested only
     * when the fragment still has an activity.
     */
    override fun onRetry() {
        val fragment = target as OnlineWidgetsFragment2
        val activity = fragment.olActivity
        if (activity != null) {
            fragment.showLoader()
            activity.requestPageWidgets(fragment.currentPage.pageId)
        }
    }
}
