/*
 * Implements several callback and listener interfaces plus a barcode Writer in one class, where
 * the integer kind chosen at construction picks the branch each callback takes and target holds
 * the object that branch acts on. Each branch casts target to the type its kind expects, so a
 * target of the wrong type ends in a cast exception. Confirm and error callbacks mostly close
 * screens or go back, and the success callbacks fill a picture view or apply a chosen note
 * category. The encode pair turns UPC-A contents into an EAN-13 request for the writer held in
 * target, and decodeWithRetry forwards to a QR Decoder held in target.
 */
package app.access

import android.app.TimePickerDialog
import android.graphics.Bitmap
import android.view.View
import android.widget.TimePicker
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.GravityCompat
import app.archive.Logger2
import app.dialog.ConfirmCallback
import app.dialog.ErrorCallback
import app.dialog.ResultCallback
import app.diary.ui.DiaryNoteFragment2 as DRDiaryFragment
import app.diary.ui.DiaryNoteFragment
import app.diary.ui.DiaryNoteFragment2 as DRNoteEditFragment
import app.diary.ui.DomainItemsFragment as DRNoteListFragment
import app.diary.ui.DiaryFragment as DRNoteViewFragment
import app.listener.EventListener
import app.listeners.ReleaseListener
import app.notification3.SwipeNotifier
import app.online.ui.MicrobiologyFragment
import app.dataset.details.MediaGridItemView as PictureFragment
import app.sync.ModuleSubscription
import app.vitals.datasets.CallbackHandler
import app.vitals.datasets.PhotoViewerFragment
import app.vitals.datasets.BaseDatasetFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.Writer
import com.google.zxing.oned.EAN13Writer
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.DecoderResult
import com.google.zxing.qrcode.decoder.Decoder
import com.dorsaza.app.digistatmobile.R
import app.diary.model2.ColorTag as DRNoteCategory
import app.diary.model2.DateHeaderItem as DRNoteSubject
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity
import com.dorsaza.commonlib.exception.UMSError
import java.util.EnumMap
import java.util.Locale

/**
 * Shared implementation of several callbacks; [kind] selects which behaviour applies to [target].
 */
class BarcodeCallbackHandler(
    val kind: Int,
    var target: Any?
) : ConfirmCallback, Writer, ErrorCallback, ResultCallback, ReleaseListener, TimePickerDialog.OnTimeSetListener,
    EventListener {

    /**
     * Builds its own target for two kinds: kind 6 gets the EAN-13 writer that encode relies on,
     * and kind 17 gets the Decoder that decodeWithRetry relies on. Every other kind starts with a
     * null target, which must be set before any callback runs, because each branch casts target
     * without a null check.
     */
    constructor(kind: Int) : this(
        kind,
        when (kind) {
            6 -> EAN13Writer()
            17 -> Decoder()
            else -> null
        }
    )

    // ------------ unused failure handlers ------------

    private fun logFailure(e: UMSError?) {}
    private fun showFailure(e: UMSError?) {}
    private fun notifyFailure(e: UMSError?) {}
    private fun dismissFailure(e: UMSError?) {}

    // ------------ callbacks ------------

    override fun onSuccess(result: Any?) {
        // Kind 11 reads result as the note category picked in a dialog, and every other kind reads
        // target as a picture view and result as an optional bitmap.
        when (kind) {
            11 -> onSuccess11(result)
            else -> onSuccess1(result)
        }
    }

    /**
     * Kind 5: the time picker of a vitals date range row set [hourOfDay] and [minute]; the row
     * keeps its date, shows the new value and, for a primary item, recomputes the score.
     */
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        val row = target as app.vitals.row.DateRangeRow
        row.calendar.set(java.util.Calendar.HOUR_OF_DAY, hourOfDay)
        row.calendar.set(java.util.Calendar.MINUTE, minute)
        // Zeroing seconds leaves only the picked hour and minute on the kept date; for example,
        // picking 14:05 on a calendar at 09:30:47 gives 14:05:00 on the same day.
        row.calendar.set(java.util.Calendar.SECOND, 0)
        row.setLastValue(app.text.DateText.format(row.calendar.time))
        row.setChanged(true)
        // lastValue was just set from the calendar, so the row draws the freshly formatted time.
        row.drawParameterValue(row.lastValue)
        if (row.item?.isPrimary == true) row.builder?.fragment?.forceCalculateScore(false)
    }

    override fun onConfirm() {
        // Kinds 8 and 12 act like the system Back action, and any kind not listed assumes target
        // is the VSActivity and finishes it.
        when (kind) {
            10 -> (target as DRDiaryFragment).closeFragment()
            8 -> (target as MicrobiologyFragment).let { fragment ->
                fragment.activity?.onBackPressedDispatcher?.onBackPressed()
            }

            12 -> (target as DRNoteViewFragment).let { fragment ->
                fragment.activity?.onBackPressedDispatcher?.onBackPressed()
            }

            9 -> (target as DiaryNoteFragment).let { fragment ->
                val activity = fragment.drActivity
                if (activity != null) {
                    val tabName = DRNoteListFragment::class.java.simpleName
                    // The patient list is restored before the notes list opens; fragment.chartData
                    // must be non-null by then.
                    activity.popBackStackTo(tabName)
                    activity.startNotesFragment(fragment.chartData!!)
                }
            }

            // An open drawer is only closed and the back stack is left alone. Otherwise the back
            // stack depth decides: one entry finishes the activity, two or more entries remove
            // this viewer and pop twice, and zero entries fall back to the Back dispatcher.
            4 -> {
                val fragment = target as PhotoViewerFragment
                val parent = fragment.vtActivity
                if (parent != null) {
                    Logger2.verbose(parent.logTag, "goBackByCount")
                    if (parent.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        parent.drawerLayout.closeDrawer(GravityCompat.START)
                    } else {
                        if (parent.supportFragmentManager.backStackEntryCount == 1) {
                            parent.finish()
                        }
                        else if (parent.supportFragmentManager.backStackEntryCount >= 2) {
                            parent.supportFragmentManager.run {
                                beginTransaction().run {
                                    remove(fragment)
                                    commit()
                                }
                                // Both pops are queued after the remove is committed, so a stack
                                // of three entries ends with one; the activity then drops its
                                // references to the two fragments that were shown.
                                for (i in 1..2) {
                                    popBackStack()
                                }
                                parent.imageViewFragment = null
                                parent.datasetStatusFragment = null
                            }
                        } else {
                            parent.onBackPressedDispatcher.onBackPressed()
                        }
                    }
                }
            }

            1 -> (target as BaseDatasetFragment).let { fragment ->
                fragment.closeOK()
            }

            else -> (target as VSActivity).finish()
        }
    }

    override fun onError2(e: UMSError?) {
        // Kinds 1, 4, 9 and 10 ignore the error, and kinds that are not listed finish the
        // VSActivity, as they do in onConfirm.
        when (kind) {
            1, 4, 9, 10 -> return
            12 -> (target as DRNoteViewFragment).let { fragment ->
                fragment.activity?.onBackPressedDispatcher?.onBackPressed()
            }

            8 -> (target as MicrobiologyFragment).let { fragment ->
                fragment.activity?.onBackPressedDispatcher?.onBackPressed()
            }

            11 -> (target as DRNoteEditFragment).let { fragment ->
                Logger2.verbose(
                    fragment.logTag,
                    String.format("showSelectCategoriesDialog::onFailure: %s", e)
                )
            }

            // Logs the error message and shows the placeholder photo icon, which is the same
            // fallback onSuccess1 uses when no usable bitmap arrives.
            14 -> (target as PictureFragment).let { fragment ->
                androidx.savedstate.SavedStateHelpers.logWarn(
                    "setPicImage::onFailure: (B) %s",
                    1,
                    fragment.logTag,
                    arrayOf<Any?>(e?.message)
                )
                fragment.imgPictureView.setImageDrawable(
                    AppCompatResources.getDrawable(fragment.context, R.drawable.ic_jobtype_photo)
                )
            }

            else -> (target as VSActivity).finish()
        }
    }

    override fun onError(e: UMSError?) {
        // target must be a MicrobiologyFragment whatever the kind. The filter info stays visible
        // only while a filter is set.
        val fragment = target as MicrobiologyFragment
        fragment.hideLoader()
        fragment.filterActiveInfoContainer.visibility =
            if (fragment.labelFilter.getKey().isEmpty()) View.GONE else View.VISIBLE
        CallbackHandler(4, fragment).onError2(e)
    }

    /**
     * Takes target as a ModuleSubscription whatever the kind; sets the module status to 0, drops
     * the listener reference and empties the collected items.
     */
    override fun onRelease() {
        val subscription = target as ModuleSubscription
        subscription.module.setStatus(0)
        subscription.listener = null
        subscription.items.clear()
    }

    /**
     * Kind 13: the module notification of the SwipeNotifier in [target] was swiped away, so the
     * notifications it summed up are dropped.
     */
    override fun onDismissed() {
        (target as SwipeNotifier).notifications.clear()
    }

    override fun toString(): String {
        return when (kind) {
            // Kind 0 lets the PatientFilter in target supply the text, and other kinds keep the
            // default object string.
            0 -> (target as PatientFilter).toString()
            else -> super.toString()
        }
    }

    // ------------ delegates to Writer ------------

    override fun encode(contents: String?, format: BarcodeFormat?, width: Int, height: Int): BitMatrix =
        encode(contents, format, width, height, null)

    override fun encode(
        contents: String?,
        format: BarcodeFormat?,
        width: Int,
        height: Int,
        hints: Map<EncodeHintType, *>?
    ): BitMatrix {
        // Any other format, null included, is rejected before contents are read, and null contents
        // then fail at the non-null assertion.
        if (format != BarcodeFormat.UPC_A) {
            throw IllegalArgumentException("Can only encode UPC-A, but got $format")
        }
        // UPC-A is EAN-13 with a leading 0, so the 12 digits are prefixed and encoded by target,
        // which must be the EAN-13 writer created for kind 6.
        return (target as Writer).encode(
            "0" + upcASize(contents!!),
            BarcodeFormat.EAN_13,
            width,
            height,
            hints
        )
    }

    /**
     * Accepts 11 or 12 characters and throws for any other length. Twelve are returned as given,
     * without checking their last digit, and eleven get a check digit appended. Characters in even
     * positions count three times and those in odd positions once. For example, 03600029145 weighs
     * (0+6+0+2+1+5)*3 + (3+0+0+9+4) = 58, and (1000-58)%10 = 2, giving 036000291452.
     */
    private fun upcASize(toString: String): String {
        var contents = toString
        val length = contents.length
        if (length == 11) {
            var sum = 0
            for (i in 0..10) {
                val digit = contents[i].code - '0'.code
                sum += digit * (if (i % 2 == 0) 3 else 1)
            }
            // The sum never exceeds 6*27+5*9 = 207, so subtracting it from 1000 keeps the value
            // positive before the modulo.
            contents += (1000 - sum) % 10
        } else if (length != 12) {
            throw IllegalArgumentException(
                "Requested contents should be 11 or 12 digits long, but got " + contents.length
            )
        }
        return contents
    }

    // ------------ QR decoding ------------

    /**
     * Decodes a QR symbol through the decoder created for kind 17, which retries the matrix
     * mirrored along its diagonal when the first pass fails.
     */
    fun decodeWithRetry(
        inImage: BitMatrix,
        hints: EnumMap<DecodeHintType, *>?
    ): DecoderResult = (target as Decoder).decode(inImage, hints)

    // ----------- onSuccess -----------

    private fun onSuccess1(result: Any?) {
        val fragment = target as PictureFragment
        Logger2.verbose(fragment.logTag, "setPicImage::onSuccess (B)")
        // A recycled bitmap cannot be drawn, so it gets the placeholder, as does a null or
        // non-bitmap result.
        if (result is Bitmap && !result.isRecycled) {
            fragment.imgPictureView.setImageBitmap(result)
        } else {
            fragment.imgPictureView.setImageDrawable(
                AppCompatResources.getDrawable(fragment.context, R.drawable.ic_jobtype_photo)
            )
        }
    }

    /**
     * Result must be a DRNoteCategory. The category is assigned to the note, the editing controls
     * are enabled again, and only when the category id changes is the first subject of the new
     * category chosen as the default.
     */
    private fun onSuccess11(result: Any?) {
        var subject: DRNoteSubject? = null
        val fragment = target as DRNoteEditFragment
        val message = String.format("showSelectCategoriesDialog::onSuccess: %s", result)
        val tag = fragment.logTag
        Logger2.verbose(tag, message)
        val category = result as DRNoteCategory
        val note = fragment.note
        // -1 stands for no earlier category, so a missing note or owner counts as a change for any
        // new id other than -1.
        val previousCategoryId = note?.owner?.id ?: -1
        if (note != null) {
            note.owner = category
        }
        fragment.showNoteType(category)
        DRNoteEditFragment.setViewEnabledState(fragment.view!!, 2131296807, true)
        DRNoteEditFragment.setViewEnabledState(fragment.view!!, 2131296805, true)
        DRNoteEditFragment.setViewEnabledState(fragment.view!!, 2131296806, true)
        fragment.editNoteBody.isClickable = true
        fragment.updateValidationButtons()
        val categoryId = category.id
        if (previousCategoryId != categoryId) {
            // Select the first subject of the new category by default
            val activity = fragment.drActivity
            if (activity != null) {
                val patientId = fragment.patient!!.patientId
                val subjects = activity.getNoteSubjects(categoryId, patientId)
                // A category with no subjects leaves the current subject and template untouched.
                if (subjects.size > 0) {
                    val firstSubject = subjects[0] as DRNoteSubject
                    val currentNote = fragment.note
                    if (currentNote != null) {
                        currentNote.patient = firstSubject
                    }
                    val subjectView = fragment.subjectTextView
                    if (currentNote != null) {
                        subject = currentNote.patient
                    }
                    subjectView.text = subject!!.text.uppercase(Locale.ROOT)
                    val updatedNote = fragment.note
                    // loadTemplate runs only when the note is still present and the fragment is in
                    // mode 0; other modes keep the body as it is.
                    if (updatedNote != null && fragment.mode == 0) {
                        fragment.loadTemplate()
                    }
                }
            } else {
                Logger2.warn(tag, "setDefaultCategorySubject:: activity is null")
            }
        }
        // The buttons are refreshed again because the subject may have changed after the first
        // refresh, and the note is marked as edited even when the category stayed the same.
        fragment.updateValidationButtons()
        fragment.isNoteEdited = true
    }
}
