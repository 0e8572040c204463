/*
 * Starts a drag from a long-pressed view and packs its tag as plain-text clip data. The view
 * itself goes along as local state, which FormulaDragListener uses to reorder it.
 */
package app.dragdrop

import android.content.ClipData
import android.os.Build
import android.view.View
import app.alarm.rule.ViewDragShadow
import app.backpress.DragCompat

class FormulaLongClickListener : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val tag: String = (v.tag as String?).orEmpty()
        val clipData = ClipData(
            tag,
            arrayOf("text/plain"),
            ClipData.Item(tag)
        )
        val shadow = ViewDragShadow(v)
        shadow.view = v
        if (Build.VERSION.SDK_INT >= 24) {
            DragCompat.startDragFromView(v, clipData, shadow, v)
        } else {
            @Suppress("DEPRECATION")
            v.startDrag(clipData, shadow, v, 0)
        }
        return true
    }
}
