/*
 * Turns two clicks on a formula item within 300 ms into a double-click, forwarded to the owning
 * CCFormulaViewGroup with the item and a per-view handler object.
 */
package app.formula.view

import android.os.SystemClock
import android.view.View
import app.alarm.rule.OperatorCondition
import com.dorsaza.app.digistatmobile.modules.zentalin.ui.formula.CCFormulaViewGroup

class ItemClickListener(
    val view: FormulaItemView,
    val type: Int
) : View.OnClickListener {
    private var lastClickTime: Long = 0

    override fun onClick(v: View) {
        // The time is stored on every click, so clicks at 0, 200 and 400 ms count as two
        // double-clicks; lastClickTime starts at 0 on the elapsed-since-boot clock.
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 300) {
            // type must match the view's class: 0 casts to OperatorItemView and any other value to
            // OperandItemView, and a mismatch throws.
            when (type) {
                0 -> { // OperatorItemView
                    val op = view as OperatorItemView
                    val item = op.mFormulaItem
                    // Only && and || operators react to a double-click.
                    if (item is OperatorCondition && (item.symbol == "&&" || item.symbol == "||")) {
                       op.mItemEventListener?.let {
                           (it as CCFormulaViewGroup).handleChildDoubleClick(op.mFormulaItem, op.longPressAction)
                       }
                    }
                }
                else -> { // OperandItemView
                    val opnd = view as OperandItemView
                    opnd.mItemEventListener?.let {
                        (it as CCFormulaViewGroup).handleChildDoubleClick(opnd.mFormulaItem, opnd.dragListener)
                    }
                }
            }
        }
        lastClickTime = SystemClock.elapsedRealtime()
    }
}
