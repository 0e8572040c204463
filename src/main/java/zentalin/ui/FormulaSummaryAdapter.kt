/*
 * Lists rule configurations as single text rows, each showing a formatted name and forwarding taps
 * through a DomainClickListener that carries the row's item. Items arrive as an untyped list and
 * each one is cast to RuleConfig. activity must be set before binding, since its context supplies
 * the format string.
 */
package zentalin.ui

import com.dorsaza.app.digistatmobile.R
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import recycler.BaseRecyclerAdapter
import app.cynelio.domain.DomainClickListener
import app.cdss.model.RuleConfig
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import com.dorsaza.commonlib.IGenericClickListener

/**
 * Adapter for displaying a summary of formulas.
 */
class FormulaSummaryAdapter(private val items: List<*>) : BaseRecyclerAdapter() {
    private val tag: String = FormulaSummaryAdapter::class.java.simpleName

    var listener: IGenericClickListener? = null
    var activity: CCActivity? = null

    override fun getItemViewType(viewType: Int): Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = SavedStateHelpers.inflateViewChecked(parent, "parent", R.layout.item_text, parent, false)
        return TextRowHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders are cast to FooterHolder first, but only TextRowHolder rows are filled in.
        val rowHolder = holder as FooterHolder
        val item = items[position] as RuleConfig
        val msg = String.format("onBindViewHolder: position: %d, holder: %s, item: %s", position, rowHolder.javaClass.simpleName, item)
        Logger2.verbose(tag, msg)

        if (rowHolder is TextRowHolder) {
            // Falls back to key when label is empty or isKeyAndValue() is true, and otherwise
            // shows label; for example, an empty label with key set shows the key.
            val label = if (item.label.isEmpty() || item.isKeyAndValue())
                item.key
            else
                item.label
            // activity!! throws when no activity has been set.
            rowHolder.label.text = String.format(activity!!.baseContext.getString(R.string.txt_formula_summary_item), label)
            // Set listener
            val clickListener = DomainClickListener(12, this, item)
            rowHolder.rowView.setOnClickListener(clickListener)
        }
    }

    override fun getItemCount(): Int {
        val ret = items.size
        val msg = String.format("getItemCount: ret: %d", ret)
        Logger2.verbose(tag, msg)
        return ret
    }
}
