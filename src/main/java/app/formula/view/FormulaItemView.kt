/*
 * Base for views that each show one Condition of a formula. Subclasses supply the background,
 * highlight, drop and refresh behavior. The base holds the item, the drag-and-drop action and the
 * event listener, which subclasses cast and call.
 */
package app.formula.view

import android.content.Context
import android.widget.FrameLayout
import app.alarm.rule.Condition
import app.dragdrop.DragNDropAction
import app.dragdrop.ItemEventListener

abstract class FormulaItemView(context: Context) : FrameLayout(context) {
    var mDragNDropAction: DragNDropAction? = null
    var mFormulaItem: Condition? = null
    /**
     * Assigning through this property redraws the view via refreshView, while writing mFormulaItem
     * directly changes the item without a redraw.
     */
    var formulaItem: Condition?
        get() = mFormulaItem
        set(value) {
            mFormulaItem = value
            refreshView()
        }
    var mItemEventListener: ItemEventListener? = null

    fun setChildListener(listener: ItemEventListener) { mItemEventListener = listener }

    abstract fun setNormalBackground()
    abstract fun setSelectedBackground()
    abstract fun setHighlight(type: Int)
    abstract fun hideHighlights()
    abstract fun dispatchDrop()
    abstract fun refreshView()
    val dragNDropActionListener: DragNDropAction?
        get() = mDragNDropAction

    fun setDragNDropActionListener(dragNDropAction: DragNDropAction) { mDragNDropAction = dragNDropAction }
}
