/*
 * Shows one row per DomainItem, with the bed name as the title and the patient's name as the
 * subtitle. The subtitle goes through nameFormatter when one is set; otherwise it uses the
 * patient's own full name. Every row shares view type 0 and is built as a ParamViewHolder from
 * item_person_text. Binding also wires the row's checkbox to a DomainClickListener that carries
 * code 9, this adapter and the item. The divider is hidden on the last row.
 */
package zentalin.ui

import recycler.BaseRecyclerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.R
import core.DomainItem
import app.cynelio.domain.DomainClickListener
import app.cynelio.domain.EventDispatcher
import app.ui.dispatch.TaskDispatcher
import app.archive.Logger2

class CardListAdapter(val items: ArrayList<DomainItem>) :
    BaseRecyclerAdapter() {

    val logTag = CardListAdapter::class.java.simpleName
    /**
     * When null, onBindViewHolder falls back to item.patient.fullName for the subtitle.
     */
    var nameFormatter: TaskDispatcher? = null
    var clickListener: EventDispatcher? = null

    override fun getItemCount(): Int {
        val ret = items.size
        Logger2.verbose(
            logTag,
            String.format("getItemCount: ret: %d", ret)
        )
        return ret
    }

    override fun getItemViewType(position: Int): Int {
        // Only one row kind exists, so onCreateViewHolder ignores viewType.
        return 0
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The cast throws a ClassCastException if RecyclerView hands over a holder that is not a
        // LabelHolder.
        val holder2 = holder as LabelHolder
        Logger2.verbose(
            logTag, String.format(
                "onBindViewHolder: position: %d, holder: %s",
                position, holder2.javaClass.simpleName
            )
        )

        val item = items[position]

        if (holder2 is ParamViewHolder) {
            val holder3 = holder2

            val nameFormatter = this.nameFormatter
            // Chosen on every bind, so assigning or clearing nameFormatter only affects rows bound
            // after the change.
            val text: String =
                if (nameFormatter != null) nameFormatter.formatPatientFullName(item!!.patient) else {
                    item!!.patient.fullName
                }
            holder3.subtitleView.text = text
            holder3.titleView.text = item.bedName

            // Replaces any listener left by a previous binding of this recycled holder, so a click
            // always reports the current item.
            holder3.checkBox.setOnClickListener(
                DomainClickListener(
                    9,
                    this,
                    item
                )
            )

            // Hide the divider after the last row
            holder3.divider.visibility =
                if (holder2.getAdapterPosition() == items.size - 1) View.GONE else View.VISIBLE
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val itemView: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_person_text, parent, false)
        return ParamViewHolder(itemView)
    }


}
