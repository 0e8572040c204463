/*
 * Acts, depending on kind, as a result callback for bitmap and dialog work, as a text holder
 * backed by shared preferences, or as a polynomial over a modulus field. Kinds 2 and 3 receive a
 * resized bitmap and log its size. They then pass it to BitmapSaver.roundCorners with a new kind 4
 * or 5 holder that shares the owner and Context, and that holder puts a bitmap on a media group
 * thumbnail or on a plain image view. Kind 12 turns a chosen delete reason into a note delete
 * request. The fallback kinds set a ThumbnailView's picture, and on failure they use the bitmap
 * kept in state. Kind 14 keeps coefficients highest degree first with leading zeros stripped; its
 * arithmetic returns existing holders or new ones built through the field constructor.
 */
package app.diary.generated

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

import androidx.appcompat.widget.AppCompatImageView

import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDeleteReqDTO
import com.dorsaza.commonlib.exception.CodedError
import com.dorsaza.commonlib.exception.UMSError

import app.diary.NoteRequestCallback as DiaryApiCallback
import app.dialog.ResultCallback
import version.Scheduler
import E6.BitmapSaver
import app.archive.Logger2 as AppLog
import app.form.ui.MediaGroupViewHolder as MediaViewer
import app.diary.model2.DiaryNote
import galois.GaloisField as ModulusField
import app.diary.ui.PatientNotesFragment as NoteDetailFragment
import app.callbacks.ObjectCallback as JsonResponseParser
import state.MediaTypeResolver as NoteStatus
import app.ui.attachment.NoteAttachmentImageView as ThumbnailView
import app.util.ToastUtils

// One holder for several unrelated roles; `kind` tells which one this instance plays.
class VariantHolder(
    val kind: Int,
    val owner: Any?,
    var state: Any?,
) : ResultCallback, Scheduler {
    /**
     * Builds a kind 7 holder whose owner is the app's private ALARMSTATISTICS_PREFS preferences
     * and whose text starts empty; value and preferences below read these two slots.
     */
    constructor(context: Context) : this(
        kind = 7,
        owner = context.getSharedPreferences("ALARMSTATISTICS_PREFS", Context.MODE_PRIVATE),
        state = "",
    )

    /** For kind 7, the stored text. */
    var value: Any?
        get() = state
        set(text) {
            // Setting value only changes the in-memory state; nothing here writes it to the
            // preferences.
            state = text
        }

    /** For kind 7, the preferences the text is saved in. */
    val preferences: Any?
        get() = owner

    /**
     * Builds a kind 14 polynomial from terms read highest degree first, dropping leading zeros so
     * the first element is nonzero unless the polynomial is zero itself.
     */
    constructor(field: ModulusField, terms: IntArray) : this(
        kind = 14,
        owner = field,
        state = null,
    ) {
        // An empty array has no degree, so it is rejected.
        if (terms.isEmpty()) throw IllegalArgumentException()
        var firstNonZero = 1
        val length = terms.size
        // A single-element array, even [0], is kept as given, and when the first term is already
        // nonzero the caller's array itself becomes state, without a copy.
        if (length > 1 && terms[0] == 0) {
            // For terms [0, 0, 3, 5] this stops with firstNonZero at 2.
            while (firstNonZero < length && terms[firstNonZero] == 0) firstNonZero++

            if (firstNonZero == length)
                // All-zero input such as [0, 0] collapses to the single zero [0], which isZero
                // relies on.
                state = intArrayOf(0)
            else {
                state = IntArray(length - firstNonZero)
                // Continuing the example, state becomes [3, 5], that is 3x + 5.
                System.arraycopy(terms, firstNonZero, state as IntArray, 0, (length - firstNonZero))
            }
        } else state = terms
    }

    /**
     * Each branch casts s, owner and state to the types its kind was built with, so a holder given
     * other types fails with a ClassCastException.
     */
    override fun onSuccess(s: Any?) {
        when (kind) {
            2 -> {
                val bitmap = s as Bitmap
                AppLog.verbose(
                    "w",
                    String.format("showMediaImage::createResizedBitmapAsync::onSuccess (%dx%d)", bitmap.width, bitmap.height)
                )
                val ctx = state as Context
                // The kind 4 holder handed to BitmapSaver.roundCorners as its callback carries the
                // same viewer and Context.
                BitmapSaver.roundCorners(
                    4,
                    VariantHolder(4, owner as MediaViewer, ctx),
                    bitmap
                )
            }
            3 -> {
                val bitmap = s as Bitmap
                AppLog.verbose(
                    "w",
                    String.format("initView::createResizedBitmapAsync::onSuccess (%dx%d)", bitmap.width, bitmap.height)
                )
                val ctx = state as Context
                // Same as kind 2, but the follow-up kind 5 holder targets a plain
                // AppCompatImageView.
                BitmapSaver.roundCorners(
                    4,
                    VariantHolder(5, owner as AppCompatImageView, ctx),
                    bitmap
                )
            }
            4 -> {
                // The rounded thumbnail of a media group; state holds the Context.
                val ctx = state as Context
                (owner as MediaViewer).thumbnail.setImageDrawable(BitmapDrawable(ctx.resources, s as Bitmap))
            }
            // Kind 5 shows the bitmap in the image view, using the Context in state for resources.
            5 -> {
                val ctx = state as Context
                (owner as AppCompatImageView).setImageDrawable(BitmapDrawable(ctx.resources, s as Bitmap))
            }
            // Kind 12 gets the delete reason text; state holds the DiaryNote and owner the
            // fragment that asked.
            12 -> {
                val result = s as String
                val that = owner as NoteDetailFragment
                AppLog.verbose(that.logTag, String.format("showSelectDeleteReasonDialog::onSuccess: %s", result))
                val note = state as DiaryNote
                // Notes with status NOT_VALIDATED or VALIDATED need a reason: an empty one only
                // shows a toast and sends nothing, while notes in any other status may be deleted
                // with an empty reason.
                if ((note.status == NoteStatus.NOT_VALIDATED || note.status == NoteStatus.VALIDATED) && result.isEmpty()) {
                    // With no activity the toast is skipped silently.
                    that.drActivity?.let { activity ->
                        ToastUtils.showToast(activity, that.getString(R.string.noteWithoutDeleteReason))
                    }
                } else {
                    val id = note.id.toString()
                    // The request body pairs the note id as text with the reason.
                    val reason = DiaryNoteDeleteReqDTO(id, result)
                    val activity = that.drActivity
                    // Each link from activity to module, apiService, listener and httpClient is
                    // checked in turn; a missing link logs and stops, and a null activity does
                    // nothing at all.
                    if (activity != null) {
                        // patient must be set, since the !! throws otherwise.
                        val patientID = androidx.savedstate.SavedStateHelpers.requireNotNullExpression(that.patient!!.patientId, "getPatientID(...)")
                        val module = activity.drModule
                        if (module != null) {
                            val apiService = module.apiService
                            if (apiService != null) {
                                if (apiService.apiListener == null) {
                                    AppLog.verbose(apiService.logTag, "deletePatientNote: IDRApiListener is null")
                                } else {
                                    val httpClient = apiService.httpClient
                                    if (httpClient != null) {
                                        // The patient id goes into the path, so patient 42 gives
                                        // /api/diary/42/note/delete.
                                        val url = String.format("/api/diary/%s/note/delete", patientID)
                                        androidx.savedstate.SavedStateHelpers.logInfo(
                                            "deletePatientNote: requesting url %s", 1, apiService.logTag,
                                            arrayOf<Any?>(url)
                                        )
                                        val headers = apiService.headers
                                        // The parser reads the reply as a DiaryNoteDTO and hands
                                        // it to a DiaryApiCallback bound to this apiService and
                                        // patient.
                                        val callback = DiaryApiCallback(apiService, patientID, 9)
                                        val parser = JsonResponseParser(DiaryNoteDTO::class.java, 0)
                                        parser.handler = callback
                                        httpClient.delete(url, reason, headers, parser)
                                    } else {
                                        AppLog.verbose(apiService.logTag, "deletePatientNote: httpClient is null")
                                        // Only a missing httpClient is reported to the listener,
                                        // as a CodedError with code 500 and a null second
                                        // argument.
                                        apiService.apiListener?.onDeletePatientNote(
                                            patientID, null,
                                            CodedError("Http not configured", 500, null)
                                        )
                                    }
                                }
                            } else {
                                AppLog.warn(module.TAG, "deletePatientNote:: WARN: apiService is null")
                            }
                        } else {
                            AppLog.warn(activity.logTag4, "deletePatientNote::WARN module is null")
                        }
                    }
                }
            }
            else -> {
                // Every kind other than 2 to 5 and 12 is handled as a ThumbnailView.
                val bitmap = s as Bitmap
                // Fallback kinds expect a ThumbnailView owner and show the bitmap in its picView.
                val that = owner as ThumbnailView
                AppLog.verbose(that.logTag, String.format("setRoundCornersBitmap::onSuccess (%dx%d)", bitmap.width, bitmap.height))
                val img = that.picView
                img.setImageDrawable(BitmapDrawable(that.context.resources, bitmap))
            }
        }
    }

    /**
     * Failures are dropped for the listed kinds; for the rest, state must already hold a Bitmap,
     * which is shown in place of the rounded one.
     */
    override fun onError(error: UMSError?) {
        when (kind) {
            // These kinds ignore failures. The rest fall back to the bitmap kept in state.
            2, 3, 4, 5, 10, 12 -> return
            else -> {
                val that = owner as ThumbnailView
                AppLog.warn(that.logTag, String.format("setRoundCornersBitmap::onFailure: %s", error))
                val img = that.picView
                img.setImageDrawable(BitmapDrawable(that.context.resources, state as Bitmap))
            }
        }
    }

    /**
     * Evaluates the polynomial at a with the field's add and multiply: a = 0 returns the constant
     * term, a = 1 the field sum of all coefficients, and other values use Horner's rule from the
     * highest degree down.
     */
    fun evaluateAt(a: Int): Int {
        if (a == 0) return getCoefficient(0)
        val field = owner as ModulusField
        val coefficients = state as IntArray
        if (a == 1) {
            var result = 0
            for (coefficient in coefficients) {
                result = field.add(result, coefficient)
            }
            return result
        }
        // For [2, 3] and a = 5 the loop computes add(multiply(5, 2), 3).
        var result = coefficients[0]
        for (i in 1 until coefficients.size) {
            result = field.add(field.multiply(a, result), coefficients[i])
        }
        return result
    }

    /**
     * Maps a degree to an index counted from the end: for [3, 5], degree 0 gives 5 and degree 1
     * gives 3, while a degree above getDegree gives a negative index and throws.
     */
    fun getCoefficient(degree: Int): Int {
        val coefficients = state as IntArray
        return coefficients[coefficients.size - 1 - degree]
    }

    /**
     * The degree is one less than the stored length, so the zero polynomial [0] has degree 0.
     */
    fun getDegree(): Int {
        return (state as IntArray).size - 1
    }

    /**
     * Only the leading element is checked, which is enough because the constructor strips leading
     * zeros and leaves [0] as the only array starting with zero.
     */
    fun isZero(): Boolean {
        return (state as IntArray)[0] == 0
    }

    /**
     * Scalars 0 and 1 short-cut to the field's zero and to this same holder; other scalars
     * multiply each coefficient, and the constructor trims any leading zeros in the result.
     */
    fun multiplyByScalar(scalar: Int): VariantHolder {
        val field = owner as ModulusField
        if (scalar == 0) return field.zero
        if (scalar == 1) return this
        val coefficients = state as IntArray
        val size = coefficients.size
        val product = IntArray(size)
        for (i in 0 until size) {
            product[i] = field.multiply(coefficients[i], scalar)
        }
        return VariantHolder(field, product)
    }

    /**
     * Schoolbook product over the field, after a check that both fields are equal: coefficient i
     * of this and j of other add into slot i + j. For [1, 2] times [1, 3] the slots get
     * multiply(1, 1), then add(multiply(1, 3), multiply(2, 1)), then multiply(2, 3).
     */
    fun multiply(other: VariantHolder): VariantHolder {
        val otherField = other.owner as ModulusField
        val field = owner as ModulusField
        if (field != otherField) {
            throw IllegalArgumentException("ModulusPolys do not have same ModulusGF field")
        }
        if (!isZero() && !other.isZero()) {
            val aCoefficients = state as IntArray
            val aLength = aCoefficients.size
            val bCoefficients = other.state as IntArray
            val bLength = bCoefficients.size
            val product = IntArray(aLength + bLength - 1)
            for (i in 0 until aLength) {
                val aCoefficient = aCoefficients[i]
                for (j in 0 until bLength) {
                    product[i + j] = field.add(product[i + j], field.multiply(aCoefficient, bCoefficients[j]))
                }
            }
            return VariantHolder(field, product)
        }
        // If either side is zero the product is the field's zero holder.
        return field.zero
    }

    /**
     * Subtracts by negating each coefficient of other and adding; subtracting zero returns this
     * holder unchanged.
     */
    fun subtract(other: VariantHolder): VariantHolder {
        val otherField = other.owner as ModulusField
        if ((owner as ModulusField) != otherField) {
            throw IllegalArgumentException("ModulusPolys do not have same ModulusGF field")
        }
        if (other.isZero()) return this
        val otherCoefficients = other.state as IntArray
        val size = otherCoefficients.size
        val negative = IntArray(size)
        // Each coefficient c becomes (929 - c) % 929, so 5 becomes 924 and the final % keeps 0 at
        // 0 rather than 929.
        for (i in 0 until size) {
            // Negation modulo 929
            negative[i] = (929 - otherCoefficients[i]) % 929
        }
        return add(VariantHolder(other.owner as ModulusField, negative))
    }

    /**
     * Adds coefficient-wise with the field's add, aligned at the constant term; if either side is
     * zero the other holder is returned as is.
     */
    fun add(other: VariantHolder): VariantHolder {
        val otherField = other.owner as ModulusField
        val field = owner as ModulusField
        if (field != otherField) {
            throw IllegalArgumentException("ModulusPolys do not have same ModulusGF field")
        }
        if (isZero()) return other
        if (other.isZero()) return this
        var larger = state as IntArray
        var smaller = other.state as IntArray
        // The longer array goes to larger; on equal lengths the swap still happens.
        if (larger.size <= smaller.size) {
            val temp = larger
            larger = smaller
            smaller = temp
        }
        val sum = IntArray(larger.size)
        val lengthDiff = larger.size - smaller.size
        // The top lengthDiff terms exist only in the longer array and are copied unchanged. For
        // [1, 2, 3] plus [4, 5], lengthDiff is 1, so sum becomes [1, add(4, 2), add(5, 3)], and
        // the constructor drops leading zeros if top terms cancel.
        System.arraycopy(larger, 0, sum, 0, lengthDiff)
        for (i in lengthDiff until larger.size) {
            sum[i] = field.add(smaller[i - lengthDiff], larger[i])
        }
        return VariantHolder(field, sum)
    }

    /**
     * Kind 14 prints terms from the highest degree down, skipping zero coefficients; any other
     * kind uses the default Object text.
     */
    override fun toString(): String {
        when (kind) {
            14 -> {
                val result = StringBuilder(getDegree() * 8)
                for (degree in getDegree() downTo 0) {
                    var coefficient = getCoefficient(degree)
                    if (coefficient != 0) {
                        // A negative coefficient prints as a minus and its absolute value;
                        // positive ones after the first get a plus.
                        if (coefficient < 0) {
                            result.append(" - ")
                            coefficient = -coefficient
                        } else if (result.length > 0) {
                            result.append(" + ")
                        }
                        // A coefficient of 1 is left out except on the constant term, so [3, 0, 1]
                        // prints as 3x^2 + 1 and [1, 2] as x + 2.
                        if (degree == 0 || coefficient != 1) {
                            result.append(coefficient)
                        }
                        if (degree != 0) {
                            if (degree == 1) {
                                result.append('x')
                            } else {
                                result.append("x^")
                                result.append(degree)
                            }
                        }
                    }
                }
                return result.toString()
            }
            else -> return super.toString()
        }
    }
}
