/*
 * Lists EntryWrapper rows of two kinds: entries whose item is a SimpleDomainItem become section
 * separators showing its key, and all others become patient cards. A patient card shows the bed
 * name as its title and attaches a DomainClickListener with code 10 and the patient when
 * clickListener is set. Anonymized mode blanks the details. Otherwise details come from formatter,
 * or from a fallback that builds the age, sex and birth line by hand and then an ID line. The
 * theme setting decides between two card layouts when holders are created.
 */
package zentalin.ui

import recycler.BaseRecyclerAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.R
import core.SimpleDomainItem
import app.model3.EntryWrapper
import app.cynelio.domain.DomainClickListener
import app.cynelio.domain.EventDispatcher
import app.ui.dispatch.TaskDispatcher
import settings.QuareriaSettings as AppSettings
import util.ViewUtils
import java.util.Locale

class PersonListAdapter(val items: ArrayList<EntryWrapper>) :
    BaseRecyclerAdapter() {

    /**
     * Must be assigned before binding starts; the anonymized and fallback paths read it, and
     * reading it unset throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    var formatter: TaskDispatcher? = null
    var clickListener: EventDispatcher? = null
    var anonymized = false

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(pos: Int): Int {
        // Type 1 gives a SeparatorViewHolder and type 0 a PersonViewHolder; onBindViewHolder
        // relies on this pairing.
        return if (items[pos]!!.item is SimpleDomainItem) 1 else 0
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val holder2 = holder as ChipHolder
        val item = items[position]

        if (holder2 is SeparatorViewHolder) {
            // Safe only because view type 1, and so SeparatorViewHolder, is chosen just for
            // SimpleDomainItem entries.
            val item2 = item!!.item as SimpleDomainItem
            holder2.label.text = item2.key
            return
        }

        if (holder2 is PersonViewHolder) {
            val patient = item!!.item.patient

            // Now bind the views with the data of this particular cell
            val holder3 = holder2
            // Recycled holders are reset to visible, since binding never hides these views.
            holder3.container.visibility = View.VISIBLE
            val separator = holder3.separator
            separator.visibility = View.VISIBLE

            // The listener passes this adapter and the patient, not clickListener itself;
            // clickListener only decides whether one is attached.
            if (clickListener != null)
                separator
                    .setOnClickListener(
                        DomainClickListener(
                            10,
                            this,
                            patient
                        )
                    )

            holder3.title.text = item.item.bedName

            if (anonymized) {
                // Hide info if the app is anonymizing data
                holder3.subtitle.text = context.getString(R.string.anonymized)
                // Age and ID text are blanked and the phone icon hidden, and the early return
                // skips the phone check below.
                holder3.ageText.text = ""
                holder3.bornText.text = ""
                holder3.statusIcon.visibility = View.GONE
                return
            }

            val formatter = this.formatter
            if (formatter != null) {
                // Fills the subtitle, age and born views itself; the status icon is still set
                // after this branch.
                formatter.bindPatientView(
                    context, patient,
                    holder3.subtitle,
                    holder3.ageText, holder3.bornText
                )
            } else {
                // Fallback
                holder3.subtitle.text = patient.fullName
                // Collects the sex, age and birth parts into one line; each part is added only
                // when present, and a separator is added only when text already precedes it.
                var tmp = ""
                if (patient.hasSex()) {
                    if (patient.isMale())
                        tmp = String.format(context.getString(R.string.value_format), context.getString(R.string.male_label))
                    else if (patient.isFemale())
                        tmp = String.format(context.getString(R.string.value_format), context.getString(R.string.female_label))
                    else if (patient.isIndeterminateSex())
                        tmp = String.format(context.getString(R.string.value_format), context.getString(R.string.unspecified_label))
                    else
                        tmp = String.format(context.getString(R.string.value_format), patient.sex)
                }
                val age = patient.age
                if (age.isNotEmpty()) {
                    // Age and sex are sometimes empty
                    if (tmp.isNotEmpty()) tmp += "<b>,</b> "
                    // A two-token age such as "42 years" becomes "<b>42</b> years"; any other
                    // token count, such as "3 years 2 months", is passed whole through
                    // value_format.
                    val tokens = age.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (tokens.size == 2)
                        tmp = tmp + "<b>" + tokens[0] + "</b> " + tokens[1]
                    else
                        tmp += String.format(context.getString(R.string.value_format), age)
                }
                if (patient.formattedBirthDate.isNotEmpty()) {
                    if (tmp.isNotEmpty()) tmp += " "
                    // The born label is lowercased and placed in parentheses together with the
                    // formatted birth date.
                    tmp += "(${context.getString(R.string.born_label).lowercase(Locale.ROOT)} ${patient.formattedBirthDate})"
                }
                ViewUtils.setTextSafe(holder3.ageText, tmp)
                val nameText: String
                val staticText = context.getString(R.string.id_label)
                // Despite its name, nameText holds the ID line: id_format is applied to the ID
                // label and patient.codeText.
                nameText =
                    String.format(context.getString(R.string.id_format), staticText, patient.codeText)
                ViewUtils.setTextSafe(holder3.bornText, nameText)
            }

            // Show mobile indication
            if (patient.hasPhone())
                // Runs after both the formatter and the fallback path, so the phone indicator is
                // set on every non-anonymized patient row.
                holder3.statusIcon.visibility = View.VISIBLE
            else
                holder3.statusIcon.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val itemView: View
        return if (viewType == 1) {
            itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_separator, parent, false)
            SeparatorViewHolder(itemView)
        } else {
            // Pick the layout according to the theme
            val ctx = parent.context
            // The setting is read only when a holder is created, so holders that already exist
            // keep their layout after the theme changes.
            val isDuhTheme = AppSettings.getInstance(ctx).duhTheme
            val cardId =
                if (isDuhTheme) R.layout.item_person_big else R.layout.item_person

            itemView = LayoutInflater.from(parent.context).inflate(cardId, parent, false)
            PersonViewHolder(itemView)
        }
    }
}
