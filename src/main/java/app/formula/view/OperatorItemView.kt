/*
 * Shows a formula operator from an inflated layout. AND and OR joins are labeled with uppercased
 * localized text, and any other item with its short label. Clicks go to ItemClickListener as type
 * 0 and long presses to a dispatcher. Refreshing the label also makes the owning group rebuild the
 * formula, and drops are ignored.
 */
package app.formula.view

import com.dorsaza.app.digistatmobile.R
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.alarm.rule.JoinOperator
import app.dataset.details.CallbackHolder
import com.dorsaza.app.digistatmobile.modules.zentalin.ui.formula.CCFormulaViewGroup
import identity.ui.LongClickDispatcher

class OperatorItemView(context: Context) : FormulaItemView(context) {
    val TAG = OperatorItemView::class.java.simpleName
    val container: FrameLayout?
    val normalHighlight: LinearLayout?
    val selectedHighlight: LinearLayout?
    val label: TextView?
    val backgroundView: LinearLayout?
    val longPressAction = CallbackHolder(23, this)

    init {
        LayoutInflater.from(context).inflate(R.layout.view_cc_formula_item_operator, this)
        container = findViewById(R.id.cc_formula_operator_container)
        normalHighlight = findViewById(R.id.cc_formula_operator_normal_highlight)
        selectedHighlight = findViewById(R.id.cc_formula_operator_selected_highlight)
        label = findViewById(R.id.cc_formula_operator_label)
        backgroundView = findViewById(R.id.cc_formula_operator_background)

        container?.setOnLongClickListener(LongClickDispatcher(1, this))
        container?.setOnClickListener(ItemClickListener(this, 0))
        // The item is still null here, so getViewText falls to the short-label branch and yields
        // null until formulaItem is set.
        label?.text = getViewText()
    }

    override fun refreshView() {
        label?.text = getViewText()
        mItemEventListener?.let { listener ->
            val item = mFormulaItem
            (listener as CCFormulaViewGroup).refreshFormula()
        }
    }

    fun getViewText(): String? {
        val item = mFormulaItem
        // The join type decides the text: an OR item shows the or string in uppercase, while a
        // null item gives null.
        return when (item?.type) {
            JoinOperator.AND -> context.getString(R.string.formula_item_operator_and).uppercase()
            JoinOperator.OR -> context.getString(R.string.formula_item_operator_or).uppercase()
            else -> mFormulaItem?.getShortLabel(context)
        }
    }

    override fun setNormalBackground() {
        backgroundView?.setBackgroundResource(R.drawable.formula_item_operator_background)
    }

    override fun setSelectedBackground() {
        backgroundView?.setBackgroundResource(R.drawable.formula_item_operator_background_selected)
    }

    override fun setHighlight(type: Int) {
        // 0 shows the normal layer and 1 the selected one; other values change nothing.
        when (type) {
            0 -> { normalHighlight?.visibility = View.VISIBLE; selectedHighlight?.visibility = View.INVISIBLE }
            1 -> { normalHighlight?.visibility = View.INVISIBLE; selectedHighlight?.visibility = View.VISIBLE }
        }
    }

    override fun hideHighlights() {
        normalHighlight?.visibility = View.INVISIBLE
        selectedHighlight?.visibility = View.INVISIBLE
    }

    /**
     * Operator items take no action on a drop.
     */
    override fun dispatchDrop() { }
}
