/*
 * Lists device parameter rows, each showing kind, unit and value, with backgrounds that alternate
 * by position. deviceParams must be assigned before the RecyclerView asks for the count, because
 * reading an unassigned lateinit throws. context is taken from the parent in onCreateViewHolder,
 * so it is always set before a bind runs.
 */
package app.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import recycler.BaseRecyclerAdapter
import app.ui.dispatch.DeviceParamRow
import com.dorsaza.app.digistatmobile.R

class DeviceParamAdapter : BaseRecyclerAdapter() {
    lateinit var deviceParams: List<DeviceParamRow>
    lateinit var context: Context

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        val inflater: LayoutInflater = LayoutInflater.from(context)
        val view: View = inflater.inflate(R.layout.list_item_param, parent, false)
        return ParamHolder(view)
    }

    override fun onBindViewHolder(eholder: RecyclerView.ViewHolder, position: Int) {
        val holder = eholder as ParamHolder
        val param = deviceParams[position]
        val bg: Int
        // Odd positions use the zebra colour and even ones the normal background, so position 3 is
        // zebra and position 4 is not. Both branches set a colour because a recycled view keeps
        // the last colour it was given.
        if (position % 2 != 0) {
            bg = ContextCompat.getColor(context, R.color.bg_zebra)
            holder.itemView.setBackgroundColor(bg)
        } else {
            bg = ContextCompat.getColor(context, R.color.colorBackground)
            holder.itemView.setBackgroundColor(bg)
        }
        holder.nameText.text = param.kind
        holder.labelText.text = param.unit
        holder.valueText.text = param.value
    }

    override fun getItemCount(): Int {
        return deviceParams.size
    }
}
