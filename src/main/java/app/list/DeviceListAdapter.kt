/*
 * Shows a list of DeviceInfo entries: IdentityHint entries become separator rows with a label, and
 * all others become device rows. getItemViewType returns 1 for hints and 0 otherwise,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the holder for the
 * same position. The items list must be set before the list is shown. The context is taken when
 * the adapter is attached to its RecyclerView, which must happen before any bind.
 */
package app.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import recycler.BaseRecyclerAdapter
import app.ui.dispatch.DeviceInfo
import com.dorsaza.app.digistatmobile.R
import app.identity.IdentityHint
import identity.ui.DeviceListFragment

class DeviceListAdapter : BaseRecyclerAdapter() {
    /**
     * Read with !! in the count, type and bind calls, so a null list throws as soon as
     * RecyclerView queries the adapter.
     */
    var items: ArrayList<DeviceInfo>? = null
    var context: Context? = null
    /**
     * Read by DeviceClickListener2 at click time; while it is null, clicks only log a warning.
     */
    @JvmField
    var fragment: DeviceListFragment? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        context = recyclerView.context
        val lm: RecyclerView.LayoutManager? = recyclerView.layoutManager
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_separator, parent, false)
            return SeparatorHolder(view)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_device, parent, false)
        return DeviceItemHolder(view)
    }

    override fun onBindViewHolder(eholder: RecyclerView.ViewHolder, position: Int) {
        val holder = eholder as BaseHolder
        val item: DeviceInfo = items!![position]
        if (holder is SeparatorHolder) {
            // The cast relies on getItemViewType having picked this holder only for
            // IdentityHint entries.
            holder.labelText.text = (item as IdentityHint).hint
            return
        }
        if (holder !is DeviceItemHolder) return
        holder.titleText.text = item.name
        val deviceText = context!!.getString(R.string.device)
        val serialText = item.serial
        holder.subtitleText.text = String.format("%s: %s", deviceText, serialText)
        val born = String.format(
            "%s: %s", context!!.getString(R.string.label_code),
            if (item.hasCode()) item.code else context!!.getString(R.string.i18n_not_specified))
        holder.bornText.text = born
        val msg = String.format(
            "%s: %s", context!!.getString(R.string.label_notes),
            if (item.hasNotes()) item.notes ?: "" else context!!.getString(R.string.i18n_not_specified))
        val statusText = holder.statusText
        statusText.text = msg
        // Each row gets two listeners: the action container detaches the device and the whole row
        // opens its details. New listener objects are made on every bind, so they always hold the
        // item currently shown.
        val listener = DeviceClickListener2(this, position, item)
        holder.actionContainer.setOnClickListener(listener)
        holder.icon.setImageResource(item.computeLength())
        holder.itemView.setOnClickListener(DeviceClickListener2(this, item))
        // The detach control appears only for active devices.
        holder.actionContainer.visibility = if (item.active) View.VISIBLE else View.GONE
        if (item.hasNotes()) {
            statusText.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the space of the notes line in the layout.
            statusText.visibility = View.INVISIBLE
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (items!![position] is IdentityHint) 1 else 0
    }

    override fun getItemCount(): Int {
        return items!!.size
    }
}
