/*
 * Holds every child view of a diary entry card, looked up once by id when the holder is built, so
 * that DiaryEntryAdapter's bind step reaches them as fields without searching the layout again on
 * each bind. The adapter changes their text, colors, icons, visibility, listeners and, for
 * contentHtml, the layout height. Every id must be present in the inflated entry layout, because
 * each lookup is assigned to a non-null property and a missing view fails when the holder is
 * created.
 */
package app.adapter

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.ui.DRTagFlow
import com.dorsaza.app.digistatmobile.modules.diary.ui.note.DRRowNoteAttachmentsUI
import com.dorsaza.commonlib.html.HtmlView

class DiaryEntryViewHolder(view: View) : DiaryBaseViewHolder(view) {

    /**
     * Tinted with a low-alpha category color and used as the row's click target.
     */
    val highlightStrip: View = view.findViewById(R.id.highlightStrip)
    val cardFrame: View        = view.findViewById(R.id.cardFrame)
    val cardView: CardView     = view.findViewById(R.id.cardView)
    val collapseBar: View      = view.findViewById(R.id.collapseBar)
    val colorBadge: View       = view.findViewById(R.id.colorBadge)
    val countText: TextView    = view.findViewById(R.id.countText)
    val authorText: TextView   = view.findViewById(R.id.authorText)
    val titleText: TextView    = view.findViewById(R.id.titleText)
    val categoryText: TextView = view.findViewById(R.id.categoryText)
    val durationText: TextView = view.findViewById(R.id.durationText)
    /**
     * Its layout height switches between wrap-content and a fixed collapsed height as the row
     * expands or collapses.
     */
    val contentHtml: HtmlView  = view.findViewById(R.id.contentHtml)
    val tagFlow: DRTagFlow     = view.findViewById(R.id.tagFlow)
    val deletedText: TextView  = view.findViewById(R.id.deletedText)
    val attachmentsView: DRRowNoteAttachmentsUI = view.findViewById(R.id.attachmentsView)

    /**
     * Status, attachment, late, pin, expand, validation and multi-relevance indicators, each shown
     * or hidden per entry.
     */
    val statusIcon: AppCompatImageView = view.findViewById(R.id.rowNoteStatusIcon)
    val attachIcon: AppCompatImageView = view.findViewById(R.id.rowNoteAttachIcon)
    val lateIcon: AppCompatImageView = view.findViewById(R.id.rowNoteLateIcon)
    val pinIcon: AppCompatImageView = view.findViewById(R.id.rowNotePinIcon)
    val expandIcon: AppCompatImageView = view.findViewById(R.id.rowNoteExpandIcon)
    val validatedIcon: AppCompatImageView = view.findViewById(R.id.rowNoteValidatedIcon)
    val multiIndicator: AppCompatImageView = view.findViewById(R.id.rowNoteMultiIcon)

    val colorBar: View = view.findViewById(R.id.colorBar)
    val collapseRow: View = view.findViewById(R.id.collapseRow)
    val divider: View = view.findViewById(R.id.divider)
    val expandRow: View = view.findViewById(R.id.expandRow)
    /**
     * Move and delete controls whose click listeners are set on each bind of an editable entry.
     */
    val moveUpButton: AppCompatImageView = view.findViewById(R.id.rowNoteMoveUpIcon)
    val moveDownButton: AppCompatImageView = view.findViewById(R.id.rowNoteMoveDownIcon)
    val deleteButton: AppCompatImageView = view.findViewById(R.id.rowNoteDeleteIcon)
    /**
     * editBar wraps editIcon; hiding the bar hides the icon whatever its own visibility.
     */
    val editBar: View = view.findViewById(R.id.editBar)
    val editIcon: View = view.findViewById(R.id.editIcon)
    val actionBar: View = view.findViewById(R.id.actionBar)
    val openIcon: AppCompatImageView = view.findViewById(R.id.rowNoteOpenIcon)
    val openBar: View = view.findViewById(R.id.openBar)

    val tagContainer: ConstraintLayout = view.findViewById(R.id.tagContainer)
}
