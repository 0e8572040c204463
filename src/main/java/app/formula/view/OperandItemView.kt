/*
 * Shows a formula operand from an inflated layout, with two highlight layers and a background
 * whose drawable marks selection. Long presses on the container go to a dispatcher, and clicks go
 * to ItemClickListener as type 1. A drop on an item that is not yet valid asks the group's UI
 * listener to choose a device parameter or a join operator, and passes dragListener along.
 */
package app.formula.view

import com.dorsaza.app.digistatmobile.R
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.alarm.rule.OperatorCondition
import app.alarm.rule.ParameterCondition
import app.alarm.rule.JoinOperator
import app.cdss.driver.CdssParam
import app.clicks.MultiTypeHandler
import app.vitals.row.CallbackHandler
import com.dorsaza.app.digistatmobile.modules.zentalin.ui.formula.CCFormulaViewGroup
import identity.ui.LongClickDispatcher

class OperandItemView(context: Context) : FormulaItemView(context) {
    val TAG = OperandItemView::class.java.simpleName

    val container: FrameLayout?
    val normalHighlight: LinearLayout?
    val selectedHighlight: LinearLayout?
    val label: TextView?
    val backgroundView: LinearLayout?
    val dragListener = MultiTypeHandler(22, this)

    /**
     * Views are looked up only after inflating into this frame; each may be null if the layout
     * lacks the id, which is why the calls below use safe access.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_cc_formula_item_operand, this)
        container = findViewById(R.id.cc_formula_operand_container)
        normalHighlight = findViewById(R.id.cc_formula_operand_normal_highlight)
        selectedHighlight = findViewById(R.id.cc_formula_operand_selected_highlight)
        label = findViewById(R.id.cc_formula_operand_label)
        backgroundView = findViewById(R.id.cc_formula_operand_background)

        container?.setOnLongClickListener(LongClickDispatcher(2, this))
        container?.setOnClickListener(ItemClickListener(this, 1))
        // No item is assigned during construction, so the label starts empty until formulaItem is
        // set.
        label?.text = mFormulaItem?.getShortLabel(context)
    }

    override fun refreshView() {
        // Updates the label, then asks the owning group to rebuild the whole formula; the listener
        // must be a CCFormulaViewGroup or the cast throws.
        label?.text = mFormulaItem?.getShortLabel(context)
        mItemEventListener?.let { listener ->
            val item = mFormulaItem
            (listener as CCFormulaViewGroup).refreshFormula()
        }
    }

    override fun setNormalBackground() {
        backgroundView?.setBackgroundResource(R.drawable.formula_item_operator_background)
    }

    override fun setSelectedBackground() {
        backgroundView?.setBackgroundResource(R.drawable.formula_item_operator_background_selected)
    }

    override fun setHighlight(type: Int) {
        // 0 shows the normal layer and 1 the selected one; any other value leaves both unchanged,
        // while hideHighlights clears both.
        when (type) {
            0 -> { normalHighlight?.visibility = View.VISIBLE; selectedHighlight?.visibility = View.INVISIBLE }
            1 -> { normalHighlight?.visibility = View.INVISIBLE; selectedHighlight?.visibility = View.VISIBLE }
        }
    }

    override fun hideHighlights() {
        normalHighlight?.visibility = View.INVISIBLE
        selectedHighlight?.visibility = View.INVISIBLE
    }

    override fun dispatchDrop() {
        val item = mFormulaItem ?: return
        // Valid items are left alone; only an incomplete condition triggers a selection request,
        // and only when a listener is attached.
        if (!item.isValid()) {
            mItemEventListener?.let { listener ->
                val viewGroup = listener as CCFormulaViewGroup
                val position = dragListener
                if (item is ParameterCondition) {
                    val pc = item
                    // The parameter's fields are copied into a new CdssParam, with unitId turned
                    // into a string and the value taken from the condition; without a parameter,
                    // null is passed along with the operator instead.
                    pc.parameter?.let { cdss ->
                        val param = CdssParam().apply {
                            unitName = cdss.unitName
                            paramName = cdss.paramName
                            paramId = cdss.paramId
                            unitId = cdss.unitId.toString()
                            value = pc.value
                            type = cdss.type
                            category = cdss.category
                        }
                        viewGroup.uiListener?.let { uiCallback ->
                            (uiCallback as CallbackHandler).selectDeviceParameter(param, pc.operator, position)
                        }
                    } ?: viewGroup.uiListener?.let { uiCallback ->
                        (uiCallback as CallbackHandler).selectDeviceParameter(null, pc.operator, position)
                    }
                } else if (item is OperatorCondition) {
                    // Other operator symbols are ignored; a missing join type defaults to AND.
                    if (item.symbol == "&&" || item.symbol == "||") {
                        viewGroup.uiListener?.let { uiCallback ->
                            val type = item.type ?: JoinOperator.AND
                            (uiCallback as CallbackHandler).selectFormulaElement(type, position)
                        }
                    }
                }
            }
        }
    }
}
