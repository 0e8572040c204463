/*
 * Handles long clicks for three kinds of view, chosen by kind and applied to target, which is cast
 * to the class that kind expects. Kind 0 checks permission to change the patient picture. When the
 * patient is flagged and has a note, it asks for confirmation through a dialog that runs a
 * TaskDispatcher. Kind 1 and every other kind start a drag of the pressed view, carrying its
 * String tag as plain text, then reveal the formula drop zone and hide its hint.
 */
package identity.ui

import android.content.ClipData
import android.content.ClipDescription
import android.os.Build
import android.view.View
import app.alarm.rule.ViewDragShadow
import app.archive.Logger2
import app.backpress.DragCompat
import app.formula.view.OperandItemView
import app.formula.view.OperatorItemView
import app.ui.dispatch.TaskDispatcher
import app.util.ToastUtils
import zentalin.ui.FormulaViewHolder

/**
 * kind picks the branch and target must match it: PatientIdentityFragment for 0, OperatorItemView
 * for 1, OperandItemView for any other value, or the cast throws.
 */
class LongClickDispatcher(val kind: Int, val target: Any) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        when (kind) {
            0 -> {
                Logger2.verbose("s", "onLongClick: mobjPatientPhotoView")
                val formulaToken = target as PatientIdentityFragment
                // A refused operation still returns true, so the long click counts as handled once
                // the toast is shown.
                if (!formulaToken.idActivity.isOperationAllowed("CHANGE_PATIENT_PICTURE")) {
                    ToastUtils.showToast(formulaToken.idActivity, formulaToken.getString(2131952728))
                    return true
                }
                val patient = formulaToken.idActivity.patient
                if (patient != null) {
                    val patientInfo = patient.patient
                    if (patientInfo.flagged) {
                        val pictureId = patientInfo.note
                        // Only a non-empty note opens the dialog. A null or empty note, an
                        // unflagged patient or no patient at all falls through to false, leaving
                        // the long click unconsumed.
                        if (pictureId != null && pictureId.isNotEmpty()) {
                            formulaToken.idActivity.connectionHelper.showConfirmDialog(formulaToken.getString(2131952698), TaskDispatcher(formulaToken, pictureId, 15, false))
                            return true
                        }
                    }
                }
                return false
            }
            1 -> {
                // The tag must be a String or null; null becomes an empty label and an empty clip
                // item.
                val data = v.tag as String?
                val clipData = ClipData(data ?: "", arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN), ClipData.Item((v.tag as String?) ?: ""))
                val viewDragShadow = ViewDragShadow(v)
                viewDragShadow.view = v
                val operatorItemView = target as OperatorItemView
                // From API 24 the drag goes through DragCompat; older releases call View.startDrag
                // with no flags. In both paths the item view itself is passed as the local state.
                if (Build.VERSION.SDK_INT >= 24) {
                    DragCompat.startDragFromLegacy(operatorItemView, clipData, viewDragShadow, operatorItemView)
                } else {
                    operatorItemView.startDrag(clipData, viewDragShadow, operatorItemView, 0)
                }
                val dragNDropAction = operatorItemView.mDragNDropAction
                if (dragNDropAction != null) {
                    val fVLViewHolder = dragNDropAction as FormulaViewHolder
                    val view = fVLViewHolder.dropZone
                    // Only GONE is switched to VISIBLE and only VISIBLE to GONE, so an INVISIBLE
                    // drop zone or hint is left as it is.
                    if (view.visibility == View.GONE) {
                        view.visibility = View.VISIBLE
                    }
                    val view2 = fVLViewHolder.hintView
                    if (view2 != null && view2.visibility == View.VISIBLE) {
                        view2.visibility = View.GONE
                    }
                }
                return true
            }
            else -> {
                val data2 = v.tag as String?
                val clipData2 = ClipData(data2 ?: "", arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN), ClipData.Item((v.tag as String?) ?: ""))
                val viewDragShadow2 = ViewDragShadow(v)
                viewDragShadow2.view = v
                // Same steps as kind 1, but for an operand and through a different DragCompat call
                // on API 24 and up.
                val operandItemView = target as OperandItemView
                if (Build.VERSION.SDK_INT >= 24) {
                    DragCompat.startDragWithEventData(operandItemView, clipData2, viewDragShadow2, operandItemView)
                } else {
                    operandItemView.startDrag(clipData2, viewDragShadow2, operandItemView, 0)
                }
                val dragNDropAction2 = operandItemView.mDragNDropAction
                if (dragNDropAction2 != null) {
                    val fVLViewHolder2 = dragNDropAction2 as FormulaViewHolder
                    val view3 = fVLViewHolder2.dropZone
                    if (view3.visibility == View.GONE) {
                        view3.visibility = View.VISIBLE
                    }
                    val view4 = fVLViewHolder2.hintView
                    if (view4 != null && view4.visibility == View.VISIBLE) {
                        view4.visibility = View.GONE
                    }
                }
                return true
            }
        }
    }
}
