/*
 * Handles drag events that arrive at a formula row's drop zone. A dropped view is taken out of its
 * parent, and when the drag ends the zone is hidden and the empty-formula hint is shown again.
 * Removal from a formula group happens only when that group's activity allows editing, after which
 * the group refreshes its formula; otherwise a toast reports the refusal.
 */
package zentalin.ui

import com.dorsaza.app.digistatmobile.R
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.dragdrop.FormulaContainer
import common.ToastUtils
import com.dorsaza.app.digistatmobile.modules.zentalin.ui.formula.CCFormulaViewGroup

/**
 * Handles drag events for formula items, including drop actions and hint visibility.
 */
class FormulaDragListener(private val holder: FormulaViewHolder) : View.OnDragListener {

    /**
     * Returns true for every action, which keeps this view receiving the rest of the drag,
     * including the drop.
     */
    override fun onDrag(view: View, event: DragEvent): Boolean {
        when (event.action) {

            DragEvent.ACTION_DROP -> {
                // The local state is the dragged view itself; a null state or a view with no
                // parent leads to no change.
                val draggedView = event.localState as View?

                draggedView?.let {
                    val originalParent = it.parent as ViewGroup?
                    originalParent?.let { parent ->
                        if (parent is FormulaContainer) {
                            val formulaGroup = parent as CCFormulaViewGroup
                            val activity = formulaGroup.activity
                            if (activity != null && activity.canEdit()) {
                                formulaGroup.removeView(draggedView)
                                formulaGroup.refreshFormula()
                            } else {
                                formulaGroup.activity?.let { act ->
                                    ToastUtils.showToast(act, act.getString(R.string.error_cdss_condition_edit))
                                }
                            }
                        } else {
                            // Outside a formula container the view is removed without any edit
                            // check.
                            parent.removeView(draggedView)
                        }
                    }
                }
            }

            DragEvent.ACTION_DRAG_ENDED -> {
                // Handle visibility of the hint view when drag ends
                if (holder.dropZone.isVisible) {
                    holder.dropZone.visibility = View.GONE
                }
                holder.hintView?.apply {
                    if (isGone) {
                        isVisible = true
                        return true
                    }
                }
            }

            else -> {
            }
        }
        return true
    }

}
