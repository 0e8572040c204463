/*
 * Handles drag events over a formula editor group by inserting new tokens or moving existing ones.
 * The clip text set when the drag starts picks the action: AND, OR, the bracket labels and PARAM
 * create a new FormulaItemView, and FORMULA reorders the dragged child. formulaGroup must be
 * assigned before the first event. dragActive carries across events, and both drop and drag end
 * clear every item highlight and reset the holder's drop zone and hint.
 */
package app.dragdrop

import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import app.alarm.rule.createFormulaItem
import app.formula.view.FormulaItemView
import app.util.ToastUtils
import app.util3.AppUtils
import zentalin.ui.FormulaViewHolder
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.ui.formula.CCFormulaViewGroup

class FormulaDragListener : View.OnDragListener {

    lateinit var formulaGroup: CCFormulaViewGroup

    /**
     * Set on ENTERED and cleared on EXITED and ENDED, so LOCATION events move the highlight only
     * while the drag is over this view.
     */
    @JvmField
    var dragActive = false

    override fun onDrag(v: View, event: DragEvent): Boolean {
        val group = formulaGroup
        // Returning true for every action, including ACTION_DRAG_STARTED in the else branch, keeps
        // this view receiving the rest of the drag's events.
        when (event.action) {
            DragEvent.ACTION_DRAG_ENTERED -> {
                dragActive = true
                group.updateDragHighlight(v, event)
                return true
            }
            DragEvent.ACTION_DRAG_LOCATION -> {
                if (dragActive) {
                    group.updateDragHighlight(v, event)
                }
                return true
            }
            DragEvent.ACTION_DRAG_EXITED -> {
                dragActive = false
                return true
            }
            DragEvent.ACTION_DROP -> {
                val activity = group.activity
                // The drop is refused when the group has no activity or its activity cannot edit.
                // The toast appears only when an activity exists, and the event is still consumed.
                if (activity?.canEdit() != true) {
                    group.activity?.let { context ->
                        ToastUtils.showToast(
                            context,
                            context.getString(R.string.only_editable_or_while_formula_creation)
                        )
                    }
                    return true
                }
                val item = event.clipData.getItemAt(0)
                // A null clip text becomes an empty string and falls to the else branch, so only
                // the cleanup below runs.
                val text: String = item.text as String? ?: ""
                val childCount = group.childCount
                for (i in 0 until childCount) {
                    val childView = group.getChildAt(i)
                    if (childView is FormulaItemView) {
                        childView.hideHighlights()
                    }
                }
                val actionListener = group.dragNDropActionListener
                if (actionListener != null) {
                    // The listener must be a FormulaViewHolder, or this cast throws
                    // ClassCastException.
                    val formulaViewHolder = actionListener as FormulaViewHolder
                    val relativeLayout = formulaViewHolder.dropZone
                    if (relativeLayout.visibility == View.VISIBLE) {
                        relativeLayout.visibility = View.GONE
                    }
                    val textView = formulaViewHolder.hintView
                    if (textView != null && textView.visibility == View.GONE) {
                        textView.visibility = View.VISIBLE
                    }
                }
                when (text) {
                    "AND",
                    "OR",
                    "OPEN_BRACKET",
                    "CLOSE_BRACKET",
                    "PARAM" -> {
                        val itemText = event.clipData.getItemAt(0).text as String? ?: ""
                        val condition = createFormulaItem(itemText)
                        // If createFormulaItem or createTokenHandler returns null, the drop ends
                        // after the cleanup and nothing is added.
                        val dropIndex = group.getDropIndex(event.x, event.y)
                        if (condition == null) {
                            return true
                        }
                        val formulaItemView = AppUtils.createTokenHandler(group.context, itemText)
                        if (formulaItemView == null) {
                            return true
                        }
                        formulaItemView.setDragNDropActionListener(group.dragNDropActionListener!!)
                        formulaItemView.setChildListener(group)
                        formulaItemView.formulaItem = condition
                        group.addView(formulaItemView, dropIndex)
                        formulaItemView.dispatchDrop()
                        group.refreshFormula()
                        return true
                    }
                    "FORMULA" -> {
                        // localState is the view passed in by FormulaLongClickListener. Without
                        // it, or without a parent, nothing moves.
                        val draggedView = event.localState as View? ?: return true
                        val parent = draggedView.parent as ViewGroup? ?: return true
                        var dropIndex = group.getDropIndex(event.x, event.y)
                        val indexOfChild = group.indexOfChild(draggedView)
                        // Removing the dragged view shifts later slots down by one. With five
                        // children, a view at 1 dropped at 3 lands at 2, and a drop at 5 becomes
                        // 4. indexOfChild is -1 for a view outside this group.
                        if (dropIndex == group.childCount) {
                            dropIndex -= 1
                        } else if (indexOfChild in 0 until dropIndex) {
                            dropIndex -= 1
                        }
                        if (indexOfChild == dropIndex || draggedView !is FormulaItemView) {
                            return true
                        }
                        parent.removeView(draggedView)
                        group.addView(draggedView, dropIndex)
                        group.refreshFormula()
                        return true
                    }
                    else -> return true
                }
            }
            // ENDED repeats the drop cleanup, so drags released outside this view also reset the
            // highlights and holder views.
            DragEvent.ACTION_DRAG_ENDED -> {
                dragActive = false
                val childCount = group.childCount
                for (i in 0 until childCount) {
                    val childView = group.getChildAt(i)
                    if (childView is FormulaItemView) {
                        childView.hideHighlights()
                    }
                }
                val actionListener = group.dragNDropActionListener
                if (actionListener != null) {
                    val formulaViewHolder = actionListener as FormulaViewHolder
                    val relativeLayout = formulaViewHolder.dropZone
                    if (relativeLayout.visibility == View.VISIBLE) {
                        relativeLayout.visibility = View.GONE
                    }
                    val textView = formulaViewHolder.hintView
                    if (textView != null && textView.visibility == View.GONE) {
                        textView.visibility = View.VISIBLE
                    }
                }
                return true
            }
            else -> return true
        }
    }
}
