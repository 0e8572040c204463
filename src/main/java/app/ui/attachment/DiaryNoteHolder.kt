/*
 * Binds one diary entry to the views of a note row. The init block looks up every child view from
 * the root view. initLayout then fills those views from a DiaryEntry: it tints them with the
 * category color, strikes through deleted entries and picks the status, attachment,
 * time-difference and relevance icons. expandNote and collapseNote show or hide the gallery, the
 * HTML body and the signature together and switch the arrow icon, and initLayout calls one of them
 * based on the entry's locked flag. DiaryNote and ClinicalTime entries fill the author and time
 * fields differently, and metaConfig must be set before initLayout for the time-difference icon to
 * be updated.
 */
package app.ui.attachment

import app.adapter.RowListener
import app.adapter.TaggedClickListener
import app.archive.Logger2
import app.chart.DispatchListener
import app.diary.model2.ClinicalTime
import app.diary.model2.DiaryEntry
import app.diary.model2.DiaryNote
import app.diary.model2.DiaryTag
import app.ui.util2.DateUtils2
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.ui.DRTagFlow
import com.dorsaza.app.digistatmobile.modules.diary.ui.note.DRRowNoteAttachmentsUI
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetaDataConfigDTO
import com.dorsaza.commonlib.html.HtmlView

class DiaryNoteHolder(rootView: View) {
    val tag = this.javaClass.simpleName
    /**
     * Supplies the time tolerance that initLayout reads; while it is null, the time-difference
     * icon keeps whatever visibility it already had.
     */
    var metaConfig: DiaryMetaDataConfigDTO? = null
    var noteListener: RowListener? = null
    lateinit var viewNote: View
    lateinit var viewColoredLeftBar: View
    lateinit var viewNoteGallery: View
    lateinit var viewMainContainer: View
    lateinit var viewWebNoteContent: HtmlView
    lateinit var txtNoteAuthor: TextView
    lateinit var txtNoteSignature: TextView
    lateinit var txtNoteTime: TextView
    lateinit var txtDeleteReason: TextView
    lateinit var txtCreationTimestamp: TextView
    lateinit var viewCreationTimestamp: View
    lateinit var imgNoteStatus: AppCompatImageView
    lateinit var imgNoteRelevant: AppCompatImageView
    lateinit var imgNoteAttach: AppCompatImageView
    lateinit var imgNoteTimeDifference: AppCompatImageView
    lateinit var imgNoteExpand: AppCompatImageView
    lateinit var viewNoteTags: ConstraintLayout
    lateinit var viewNoteTagFlow: DRTagFlow
    lateinit var viewAttachmentGallery: DRRowNoteAttachmentsUI
    lateinit var viewCardNoteLinearContainer: View
    lateinit var viewHeaderBottomline: View
    lateinit var viewNoteCardViewMain: CardView
    lateinit var txtTextAuthorName : TextView
    lateinit var txtCategorySubject : TextView

    /**
     * Hides the gallery, the HTML body and the signature, and points the arrow right; the tags,
     * header and status icons are left unchanged.
     */
    fun collapseNote() {
        imgNoteExpand.setImageResource(R.drawable.arrow_right)
        viewNoteGallery.visibility = View.GONE
        viewWebNoteContent.visibility = View.GONE;
        txtNoteSignature.visibility = View.GONE;
    }

    fun expandNote() {
        viewNoteGallery.visibility = View.VISIBLE
        imgNoteExpand.setImageResource(R.drawable.arrow_down)
        viewWebNoteContent.visibility = View.VISIBLE;
        txtNoteSignature.visibility = View.VISIBLE;

        // If the HTML view's height was set to a fixed value, it is reset to WRAP_CONTENT and a
        // layout is requested so the expanded body grows to fit its content; the check skips the
        // layout pass when the height is already WRAP_CONTENT.
        if (viewWebNoteContent.layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            viewWebNoteContent.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            viewWebNoteContent.requestLayout()
        }
    }

    /**
     * Resets each view from the entry, and its branches both show and hide views, so binding
     * another entry to the same holder overwrites the earlier state. Two cases are left as they
     * were: the time-difference icon when no tolerance is configured, and the type-specific fields
     * when the entry is neither a DiaryNote nor a ClinicalTime.
     */
    fun initLayout(note: DiaryEntry) {
        Logger2.verbose(tag, "initLayout: note=" + note)

        val context = txtNoteAuthor.getContext()
        viewAttachmentGallery.initAttachmentsView(note.media)
        // Clicks on gallery attachments are routed through a DispatchListener bound to this
        // holder.
        viewAttachmentGallery.attachmnetClickListener = DispatchListener(25, this)

        // Hidden first so that only deleted entries, handled just below, show a reason.
        txtDeleteReason.visibility = View.GONE

        var renderText = note.text

        if (note.isDeleted()) {
            // Wraps the entry's HTML in a struck-through div, so the body renders crossed out
            // while the summary is shown as the delete reason.
            renderText = String.format("<div style='text-decoration: line-through'>%s</div>", renderText)
            txtDeleteReason.visibility = View.VISIBLE
            txtDeleteReason.setText(note.summary)
        }

        // The cast requires the container's background to be a GradientDrawable; its fill is reset
        // to the neutral note color before any category tint is applied.
        var lbackground = viewCardNoteLinearContainer.background as GradientDrawable
        lbackground.setColor(ContextCompat.getColor(context, R.color.bg_diary_note))

        viewWebNoteContent.setContent(renderText)
        // A color of 0 is fully transparent, so the HTML view gets no fill of its own.
        viewWebNoteContent.setBackgroundColor(0)

        val category = note.owner

        if (category != null) {
            val categoryColor = category.color

            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // category.color must be a valid color string.
            var color = Color.parseColor(categoryColor)
            viewMainContainer.background = ColorDrawable(color)
            viewNoteCardViewMain.setCardBackgroundColor(Color.parseColor(categoryColor));
            color = Color.parseColor(categoryColor)
           viewHeaderBottomline.background = ColorDrawable(color)

            // Same color with a low alpha for the note background
            var newColor = categoryColor
            // Putting 22 in front as the alpha byte turns an RGB string into ARGB. For example,
            // "#3366CC" and "3366CC" both become "#223366CC", which is 34 of 255, about 13%
            // opacity.
            if (categoryColor.startsWith("#")) {
                newColor = String.format("#22%s", categoryColor.removePrefix("#"))
            } else {
                newColor = String.format("#22%s", categoryColor)
            }

            color = Color.parseColor(newColor)
            viewNote.background = ColorDrawable(color)
            // The drawable resource is set before the cast below, which requires it to produce a
            // GradientDrawable whose fill can then be recolored.
            viewColoredLeftBar.setBackgroundResource(R.drawable.shape_diary_attachment)

            var background = viewColoredLeftBar.background as GradientDrawable

            // Draft entries get a grey bar instead of the category color, which matches the draft
            // status icon set further down.
            if (!note.isDraft()) {
                //Non-draft entries use the category color
                background.setColor(Color.parseColor(categoryColor))
            } else {
                background.setColor(ContextCompat.getColor(context, R.color.textdarkgrey))
            }
        }

        // The signature shows the title in parentheses, so "Ward round" becomes "(Ward round)"; an
        // empty title hides the signature.
        if (note.title.length > 0) {
            txtNoteSignature.setText(String.format("(%s)", note.title))

            // Strike through the signature of deleted notes
            if (note.isDeleted()) {
                // The strike flag is added to the existing flag set.
                txtNoteSignature.setPaintFlags(txtNoteSignature.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG)
            } else {
                // The flag is cleared explicitly in case the same TextView earlier showed a
                // deleted entry; all other paint flags are kept.
                txtNoteSignature.setPaintFlags(txtNoteSignature.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv())
            }

            txtNoteSignature.visibility = View.VISIBLE
        } else {
            txtNoteSignature.visibility = View.GONE
        }

        // Requires note.tags to be an ArrayList at runtime; any other type makes the cast throw
        // ClassCastException.
        @Suppress("UNCHECKED_CAST")
        viewNoteTagFlow.bindData(viewNoteTags, note.tags as ArrayList<DiaryTag>)

        // Deleted takes priority over draft, so an entry that is both shows only the red block
        // icon.
        if (note.isDeleted()) {
            imgNoteStatus.setImageResource(R.drawable.baseline_block_red_24)
            imgNoteStatus.visibility = View.VISIBLE;
        } else if (note.isDraft()) {
            imgNoteStatus.setImageResource(R.drawable.circle_small)
            imgNoteStatus.visibility = View.VISIBLE;
        } else {
            imgNoteStatus.visibility = View.GONE;
        }

        if (DiaryEntry.hasMedia(note)) {
            imgNoteAttach.visibility = View.VISIBLE
        } else {
            imgNoteAttach.visibility = View.GONE
        }

        // Show the time difference icon only when a tolerance is configured
        if (metaConfig != null) {
            // A null tolerance leaves the icon untouched; otherwise note.hasTimeDifference
            // decides, with the tolerance widened to Long.
            val timeTolerance = metaConfig?.entryTimeToleranceMin

            if (timeTolerance != null) {
                if (note.hasTimeDifference(timeTolerance.toLong())) {
                    imgNoteTimeDifference.visibility = View.VISIBLE
                } else {
                    imgNoteTimeDifference.visibility = View.GONE
                }
            }
        }

        // Locked entries open expanded and all others collapsed. This runs after the signature
        // step, so the signature's final visibility is set by expandNote or collapseNote.
        if (note.locked) {
            expandNote()
        } else {
            collapseNote()
        }

        // Row clicks go through a TaggedClickListener that carries this holder and the entry.
        viewNote.setOnClickListener(TaggedClickListener(5, this, note))

        val author = note.author

        if (author != null) {
            txtTextAuthorName.setVisibility(View.VISIBLE);
            // Formatted as last name, a comma, then first name; for example, LastName "X" and
            // FirstName "Y" give "X, Y".
            val fields = arrayOf(author.LastName, author.FirstName)
            txtTextAuthorName.setText(String.format("%s, %s", *fields))
        } else {
            //Hide the author name when the note has no author.
            txtTextAuthorName.visibility = View.GONE;
        }

        if (category != null ) {
            // With a patient, the subject reads the category name, a dash and the patient text,
            // such as "Cardio - Bed 4"; without one, it shows only the category name.
            val patient = note.patient
            var categoryText = category.name

            if (patient != null) {
                categoryText = String.format("%s - %s", categoryText , patient.text)
            }

            txtCategorySubject.setVisibility(View.VISIBLE);
            txtCategorySubject.setText(categoryText)
        } else {
            //Hide the category views when the note has no category.
            txtCategorySubject.visibility = View.GONE;
        }

        // Only DiaryNote and ClinicalTime are handled here; any other DiaryEntry subtype leaves
        // the author, time, relevance and creation-timestamp views as they were.
        if (note is DiaryNote) {
            // Regular note
            imgNoteRelevant.visibility = View.VISIBLE;
            var diaryNote: DiaryNote = note as DiaryNote
            // For regular notes, the author TextView shows the note's content field.
            txtNoteAuthor.setText(diaryNote.content)
            // The stored time is divided by 1000 using integer division before formatting, so
            // 5,250 gives 5.
            val creationTime = diaryNote.creationTime / 1000;
            txtNoteTime.setText(DateUtils2.formatDateTime(context, creationTime))

            viewCreationTimestamp.visibility = View.GONE

            if (diaryNote.relevant) {
                //icon for revelant
                imgNoteRelevant.setImageResource(R.drawable.star_on)
            } else {
                imgNoteRelevant.setImageResource(R.drawable.star_off)
            }
        } else {
            if (note is ClinicalTime) {
                // clinical time - entity clinical info
                viewCreationTimestamp.visibility = View.VISIBLE;
                imgNoteRelevant.visibility = View.GONE;

                var clinicalTime: ClinicalTime = note as ClinicalTime
                // Shows the author's abbreviation, or empty text when there is no author, so a
                // missing author does not throw here.
                val abbrev = note.author?.Abbrev ?: ""
                txtNoteAuthor.setText(abbrev)
                // The clinical time and the edit time are each divided by 1000, then shown in the
                // time field and the creation-timestamp field respectively.
                txtNoteTime.setText(DateUtils2.formatDateTime(context, clinicalTime.clinicalTime / 1000))
                txtCreationTimestamp.setText(DateUtils2.formatDateTime(context, clinicalTime.editTime / 1000))
            }
        }
    }

    init {
        // Views are looked up only when the root view has a context. Otherwise every lateinit view
        // stays unassigned, and any method here that touches one throws
        // UninitializedPropertyAccessException.
        if (rootView.getContext() == null) {
            Logger2.warn(tag, "constructor: WARN: rootView context is null")
        } else {
            viewNote = rootView.findViewById<View>(R.id.viewNote)
            viewColoredLeftBar = rootView.findViewById<View>(R.id.viewColoredLeftBar)
            viewNoteGallery = rootView.findViewById<View>(R.id.viewNoteGallery)
            txtNoteAuthor = rootView.findViewById<TextView>(R.id.txtNoteAuthor)
            txtNoteTime = rootView.findViewById<TextView>(R.id.txtNoteTime)
            viewMainContainer = rootView.findViewById<View>(R.id.viewMainContainer)
            viewWebNoteContent = rootView.findViewById<HtmlView>(R.id.viewWebNoteContent)
            val linearNoteCollapse =
                rootView.findViewById<View>(R.id.linearNoteCollapse) //Don't assign to instance property
            txtNoteSignature = rootView.findViewById<TextView>(R.id.txtNoteSignature)
            imgNoteRelevant = rootView.findViewById<AppCompatImageView>(R.id.imgNoteRelevant)
            val imgNotePin = rootView.findViewById<AppCompatImageView>(R.id.imgNotePin)
            imgNoteStatus = rootView.findViewById<AppCompatImageView>(R.id.imgNoteStatus)
            imgNoteAttach = rootView.findViewById<AppCompatImageView>(R.id.imgNoteAttach)
            imgNoteTimeDifference =
                rootView.findViewById<AppCompatImageView>(R.id.imgNoteTimeDifference)
            imgNoteExpand = rootView.findViewById<AppCompatImageView>(R.id.imgNoteExpand)
            txtCreationTimestamp = rootView.findViewById<TextView>(R.id.txtCreationTimestamp)
            txtDeleteReason = rootView.findViewById<TextView>(R.id.txtDeleteReason)
            viewNoteTags = rootView.findViewById<ConstraintLayout>(R.id.viewNoteTags)
            viewNoteTagFlow = rootView.findViewById<DRTagFlow>(R.id.viewNoteTagFlow)
            viewAttachmentGallery =
                rootView.findViewById<DRRowNoteAttachmentsUI>(R.id.viewAttachmentGallery)
            viewNoteCardViewMain =
                rootView.findViewById<CardView>(R.id.viewNoteCardViewMain)
            viewCardNoteLinearContainer =
                rootView.findViewById<View>(R.id.viewCardNoteLinearContainer)
            viewHeaderBottomline =
                rootView.findViewById<View>(R.id.viewHeaderBottomline)
            txtTextAuthorName = rootView.findViewById<TextView>(R.id.txtTextAuthorName)
            txtCategorySubject = rootView.findViewById<TextView>(R.id.txtCategorySubject)
            viewCreationTimestamp = rootView.findViewById<View>(R.id.viewCreationTimestamp)
        }
    }
}
