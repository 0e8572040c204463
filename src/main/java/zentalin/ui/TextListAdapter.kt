/*
 * Lists CdssRule entries by name, with a different layout for enabled rules. getItemViewType
 * returns 1 for enabled rules, and onCreateViewHolder then inflates item_text_active; disabled
 * rules get item_text. Both layouts are wrapped in TextItemHolder. Each bound row gets a
 * DomainClickListener with code 11, this adapter and the rule.
 */
package zentalin.ui

import recycler.BaseRecyclerAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.commonlib.IGenericClickListener
import app.cynelio.domain.DomainClickListener
import app.archive.Logger2
import app.cdss.model.CdssRule

class TextListAdapter(val items: List<CdssRule>) :
    BaseRecyclerAdapter() {
    private val logTag = TextListAdapter::class.java.simpleName
    var clickListener: IGenericClickListener? = null
    var context: Context? = null

    override fun getItemCount(): Int {
        val list = items
        val ret = list.size
        Logger2.verbose(
            logTag,
            String.format("getItemCount: ret: %d", ret)
        )
        return ret
    }

    override fun getItemViewType(pos: Int): Int {
        val rule = items[pos]
        // The type depends on rule.enabled at the time of asking, so toggling a rule changes its
        // layout only once the row is rebound and a matching holder is created.
        val type = if (rule.enabled) 1 else 0
        return type
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // TextItemHolder extends HeaderHolder, so the holders made by onCreateViewHolder always
        // pass this cast.
        val holder2 = holder as HeaderHolder
        Logger2.verbose(
            logTag,
            String.format("onBindViewHolder: position: %d, holder: %s", position, holder2.javaClass.simpleName)
        )
        val rule = items[position]
        if (holder2 is TextItemHolder) {
            holder2.label.text = rule.name

            // Set again on every bind so a recycled row reports its current rule.
            holder2.rowView.setOnClickListener(DomainClickListener(11, this, rule))
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        var itemView: View
        // Both branches build the same holder type; only the inflated layout differs.
        if(viewType == 1){
            itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_text_active, parent, false)
            return TextItemHolder(itemView)
        }else {
            itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_text, parent, false)
            return TextItemHolder(itemView)
        }
    }
}
