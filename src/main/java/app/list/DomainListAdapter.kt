/*
 * Binds a list of PatientRecord entries: records that wrap a SimpleDomainItem become separator
 * rows labelled with its key, and all others become patient rows. A patient row shows the stored
 * patient picture when the file exists and otherwise starts a download through the activity's
 * resource manager. Its name and summary text are filled in one of three ways: a no-data
 * placeholder when showPlaceholder is on, the listener when one is set, or this adapter's own
 * formatting. data must be assigned before the list is shown. The context is taken on attach and
 * must be an IDActivity for the download cast to succeed.
 */
package app.list

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import recycler.BaseRecyclerAdapter
import app.cynelio.domain.DomainClickListener
import app.cynelio.domain.EventDispatcher
import app.ui.dispatch.PatientRecord
import app.ui.dispatch.TaskDispatcher
import app.ui.util.ToastUtils
import app.ui.util2.FileUtils
import com.dorsaza.app.digistatmobile.R
import core.SimpleDomainItem
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity
import java.io.File
import java.util.Locale
import resource.ResourceInfo

class DomainListAdapter3(
) : BaseRecyclerAdapter() {
    /**
     * lateinit, so getItemCount throws if the list is queried before this is assigned.
     */
    lateinit var data: ArrayList<PatientRecord>
    /**
     * When set and the placeholder is off, it fills the name, age and born texts instead of the
     * built-in formatting.
     */
    var listener: TaskDispatcher? = null

    /**
     * Only checked for null: when set, the action row gets a DomainClickListener of kind 13 for
     * the patient.
     */
    var imageLoader: EventDispatcher? = null
    var anonymized: Boolean = false
    lateinit var context: Context
    /**
     * When true, patient rows show the no-data text, empty age and born lines, and no phone icon.
     */
    var showPlaceholder = false


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        context = recyclerView.context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_separator, parent, false)
            return DomainSeparatorHolder(view)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_patient, parent, false)
        return PatientHolder(view)
    }


    override fun onBindViewHolder(eholder: RecyclerView.ViewHolder, position: Int) {
        val item: PatientRecord = data[position]

        val holder = eholder as ListHolder
        if (holder is DomainSeparatorHolder) {
            // The cast relies on getItemViewType returning 1 only for SimpleDomainItem items.
            val domainItem = item.item as SimpleDomainItem
            val key = domainItem.key

            holder.labelText.text = key
            return
        }
        if (holder !is PatientHolder) return

        val patient = item.item.patient


        // Cleared first because a recycled holder may still show the previous patient's picture.
        holder.pictureView.setImageDrawable(null)
        if (patient.flagged) {
            val dir = context.resources.getString(R.string.storable_patient_pictures)
            // The file name joins the patient id and note with an underscore; for example, id 42
            // and note a give 42_a inside the pictures directory.
            val img = patient.id + "_" + patient.note
            val localFile = File(FileUtils.createPhotoFileName(context, dir, img))
            if (localFile.exists()) {
                val uri = Uri.parse(FileUtils.createPhotoFileName(context, dir, img))
                holder.pictureView.setImageURI(uri)
            } else {
                // The picture is not stored locally yet: download it
                val resource = ResourceInfo(0)
                resource.name = patient.id
                resource.version = "jpg"
                // The destination is built from the same directory and name as the existence check
                // above, so a downloaded file is found on a later bind.
                val dest = FileUtils.createPhotoFileName(context, dir, img)
                resource.size = dest
                resource.md5 = "PATIENTPICTURE"
                (context as IDActivity).serviceHelper
                    .service.resourceManager?.downloadFileResource(resource, DiaryClickHandler(0, this, holder))
            }

        }

        holder.root.visibility = View.VISIBLE


        holder.actionRow.visibility = View.VISIBLE
        holder.editIcon.setImageResource(R.drawable.ic_resort)
        if (imageLoader != null) {
            holder.actionRow.setOnClickListener(DomainClickListener(13, this, patient))
        }

        val textView = holder.nameText
        // Shadows the adapter's context field for the rest of the method with the text view's own
        // context.
        val context = textView.context
        val bornText = holder.bornText
        val ageText = holder.ageText

        val photoIcon = holder.photoIcon

        // Precedence is placeholder first, then built-in formatting when there is no listener, and
        // otherwise the listener.
        if (showPlaceholder) {
            textView.text = context.getString(R.string.label_no_data)
            ageText.text = ""
            bornText.text = ""
            photoIcon.visibility = View.GONE
        } else if (listener == null) {
            textView.text = patient.fullName
            var summary = ""
            if (patient.hasSex()) {
                // Every sex value goes through the same format resource; a value matching none of
                // the three checks is shown as its raw sex text.
                summary = if (patient.isMale) {
                    String.format(context.getString(R.string.pos_info_sex), context.getString(R.string.sex_male))
                } else if (patient.isFemale) {
                    String.format(context.getString(R.string.pos_info_sex), context.getString(R.string.sex_female))
                } else if (patient.isIndeterminateSex) {
                    String.format(context.getString(R.string.pos_info_sex), context.getString(R.string.sex_indeterminate))
                } else {
                    String.format(context.getString(R.string.pos_info_sex), patient.sex)
                }
            }
            val age: String = patient.age
            if (age.isNotEmpty()) {
                if (summary.isNotEmpty()) summary += "<b>,</b> "
                val words: List<String> = patient.age.split(
                    " ".toRegex())
                // The age is split on single spaces and trailing empty tokens are dropped. An age
                // such as 12 years gives two tokens, with 12 in bold. Any other count, such as one
                // or three tokens, falls back to the format resource with the whole age.
                val tokens: Array<String> = words.dropLastWhile { it.isEmpty() }.toTypedArray()

                // Two tokens: the first one is shown in bold
                summary += if (tokens.size == 2) {
                    "<b>" + tokens[0] + "</b> " + tokens[1]
                } else {
                    String.format(context.getString(R.string.pos_info_sex), patient.age)
                }
            }
            val bornStr: String = patient.birthDate
            if (bornStr.isNotEmpty()) {
                // For example, sex, age and birth date together give the sex text, a bold comma,
                // the age, a space, and then the lowercased born label with the date in
                // parentheses.
                if (summary.isNotEmpty()) summary += " "
                summary += String.format("(%s %s)", context.getString(R.string.label_born_at).lowercase(Locale.ROOT),
                    patient.birthDate)
            }
            ToastUtils.setTextSafe(ageText, summary)
            val born = String.format(
                context.getString(R.string.pos), context.getString(R.string.label_assertion_bic_code), patient.codeText)
            ToastUtils.setTextSafe(bornText, born)
        } else {
            listener!!.bindPatientView(context, patient, textView, ageText, bornText)
        }
        val divider = holder.divider
        // divider is nullable in the holder, so this update is skipped when the layout has no such
        // view.
        divider?.visibility = View.VISIBLE
        val extraLabel = holder.extraText
        extraLabel?.text = "${item.bedList?.count}"
        // The phone icon is shown only for patients with a phone, and never in placeholder mode.
        if (!showPlaceholder && item.item.patient.hasPhone()) photoIcon.visibility = View.VISIBLE
        else photoIcon.visibility = View.GONE
    }

    override fun getItemViewType(position: Int): Int {
        val item: PatientRecord = data[position]
        // Separator rows are exactly the records whose item is a SimpleDomainItem; both
        // onCreateViewHolder and the cast in onBindViewHolder rely on this mapping.
        val isPlaceholder = item.item is SimpleDomainItem
        return if (isPlaceholder) 1 else 0
    }

    override fun getItemCount(): Int {
        return data.size
    }

}
