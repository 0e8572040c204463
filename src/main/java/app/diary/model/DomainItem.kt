/*
 * Describes one entry of a domain page: patient, page, label, icon code and attached widgets.
 * getIcon and isRecognized both pass iconId through FormulaToken.attachmentTypeMapper. getIcon
 * then turns the resulting numeric code into a drawable resource, and isRecognized checks whether
 * the mapping landed on FormulaToken.UNKNOWN.
 */
package app.diary.model

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.archive.Logger2
import java.util.Locale

/**
 * Container for domain item data
 */
class DomainItem {
    private val tag: String = DomainItem::class.java.simpleName
    var position: Int = 0
    var patientId: String = ""
    var pageId: String = ""
    var label: String = ""
    var iconId: String = ""
    var visible: Boolean = true

    /**
     * The widgets are untyped; in this class only their count is read, by toString.
     */
    val widgets = arrayListOf<Any>()

    fun getIcon(context: Context): Drawable {
        Logger2.verbose(tag, String.format("getIcon: %s", iconId))
        val code = FormulaToken.attachmentTypeMapper.map(iconId).code
        // map the attachment type code to its drawable resource
        val resourceId = when (code) {
            99 -> 2131231372
            0 -> 2131231371
            1 -> 2131689519
            2 -> 2131689520
            3 -> 2131689521
            4 -> 2131689522
            5 -> 2131689523
            6 -> 2131689524
            7 -> 2131689525
            8 -> 2131689526
            9 -> 2131689527
            10 -> 2131689528
            11 -> 2131689530
            12 -> 2131689531
            13 -> 2131689532
            14 -> 2131689535
            15 -> 2131689536
            else -> {
                Logger2.warn(
                    "toResourceId",
                    String.format(Locale.getDefault(), "fromInt: WARN: '%d' not recognized!", code)
                )
                2131231371
            }
        }
        // getDrawable may return null; the !! turns that into a NullPointerException instead of
        // returning null.
        return ContextCompat.getDrawable(context, resourceId)!!
    }

    fun isRecognized(): Boolean {
        val attachmentType = FormulaToken.attachmentTypeMapper.map(iconId)
        return attachmentType != FormulaToken.UNKNOWN
    }

    override fun toString(): String {
        return String.format("patientId: %s, pageId: %s, label: %s, iconId: %s, widgets: %d",
                patientId, pageId, label, iconId, widgets.size)
    }
}
