/*
 * Lists a patient's orders in a RecyclerView and marks each row by whether the queue's transfer
 * list holds an entry with the same reference. Transferred rows get a card icon and a green
 * separator, and the others get a clock icon and a grey separator. Any exception while binding is
 * caught, so a failed row keeps what its recycled holder last showed.
 */
package app.adapter2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.R
import app.adapter.TaggedClickListener
import app.cynelio.domain.BarcodeOrderFragment
import app.model.display.Order
import app.transfer.TransferQueue

class PatientOrderAdapter(
        val patient: TransferQueue,
        val items: ArrayList<Order>,
        val clickListener: BarcodeOrderFragment?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_patient_order, parent, false)
        return RecordViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The cast sits outside both try blocks, so a holder of another type throws.
        holder as RecordViewHolder

        try {
            val item = items[position]
            holder.titleText.text = item.reference
            holder.subtitleText.text = item.details.getWaySelect()

            // With way select "IV" and diluent "NaCl" this gives "IV  - NaCl" with two spaces. An
            // empty diluent gives "IV ", and both empty give an empty string.
            holder.valueText.text =
                    if (item.details.getWaySelect().isNotEmpty() || item.details.getDiluent().isNotEmpty()) {
                        "${item.details.getWaySelect()} ${if (item.details.getDiluent().isNotEmpty()) " - ${item.details.getDiluent()}" else ""}"
                    } else {
                        ""
                    }

            val queueItems = patient.allTransfers

            val separator: View = holder.separator
            val iconView: ImageView = holder.icon

            try {
                // A missing transfer list throws here and leaves the row untouched
                val isTransferred = queueItems!!.any { it.reference == item.reference }

                when {
                    isTransferred -> {
                        iconView.setImageResource(R.drawable.ic_account_card)
                        separator.setBackgroundColor(ContextCompat.getColor(separator.context, R.color.green500))
                    }
                    else -> {
                        iconView.setImageResource(R.drawable.ic_access_time)
                        separator.setBackgroundColor(ContextCompat.getColor(separator.context, R.color.grey500))
                    }
                }

                // Set only after the transfer check succeeds, so a row whose check threw keeps any
                // listener its holder had before.
                holder.root.setOnClickListener(TaggedClickListener(7, this, item))

            } catch (exc: Exception) {

            }
        } catch (exc: Exception) {

        }
    }

}
