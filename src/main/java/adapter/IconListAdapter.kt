/*
 * Lists DomainItem entries in a RecyclerView, one row each, and passes row taps to a
 * DomainClickListener built with this adapter and the row's item. getItemViewType returns 0 for
 * every position, so onCreateViewHolder builds an IconListViewHolder from the value row layout.
 * onBindViewHolder then fills that holder's label and icon from data[position]. The item count is
 * logged on every call.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.cynelio.domain.DomainClickListener
import app.chart.DispatchListener
import app.diary.model.DomainItem
import com.dorsaza.app.digistatmobile.R
import recycler.BaseRecyclerAdapter

class IconListAdapter(val data: ArrayList<DomainItem>) : BaseRecyclerAdapter() {

    val tag = IconListAdapter::class.java.simpleName

    var listener: DispatchListener? = null

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        val ret = data.size

        val msg = String.format("getItemCount: ret: %d", ret)
        Logger2.verbose(tag, msg)

        return ret
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // A type of 1 inflates the crumb row and wraps it in a CrumbViewHolder; any other type
        // gets an IconListViewHolder.
        if (viewType == 1) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.row_dx_crumb, parent, false)
            val holder = CrumbViewHolder(v)
            val label = v.findViewById<View>(R.id.tvCrumbLabel) as TextView
            return holder
        }
        else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.row_value, parent, false)

            return IconListViewHolder(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = holder as AbstractValueViewHolder

        val msg = String.format("onBindViewHolder::position: %d", position)
        Logger2.verbose(tag, msg)

        val domainItem = data[position]

        if (model is IconListViewHolder) {
            // Holders are reused, so each bind sets a new listener for the current item, replacing
            // the one left from the row's previous item.
            model.rowView.setOnClickListener(DomainClickListener(23, this, domainItem))

            model.labelView.setText(domainItem.label)

            val isRecognized = domainItem.isRecognized()
            // Both branches set the icon's visibility, so a recycled row does not keep the
            // previous item's icon state.
            if (!isRecognized) {
                model.iconView.visibility = View.GONE
            } else {
                val icon = domainItem.getIcon(model.iconView.context)
                model.iconView.setImageDrawable(icon)
                model.iconView.visibility = View.VISIBLE
            }
        }
    }
}
