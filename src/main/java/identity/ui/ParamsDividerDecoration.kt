/*
 * Draws a horizontal line_divider drawable between the rows of a vertical RecyclerView, but never
 * below the last row. getItemOffsets reserves space under each row except the last, and onDraw
 * paints the drawable into exactly that space. Both use the same test for the last row, so space
 * and line always match.
 */
package identity.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.R
import kotlin.math.roundToInt

class ParamsDividerDecoration(context: Context) : DividerItemDecoration(context, VERTICAL) {
    /**
     * Stays 0 when the drawable cannot be loaded, and then no space is reserved.
     */
    private var dividerHeight: Int = 0
    private val childBounds = Rect()

    init {
        val calc = ResourcesCompat.getDrawable(context.resources, R.drawable.line_divider, null)
        calc?.let {
            setDrawable(it)
            dividerHeight = it.intrinsicHeight
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // The rect is reset first because RecyclerView reuses it between views.
        outRect.set(0, 0, 0, 0)
        val position = parent.getChildAdapterPosition(view)
        // The last row is the one at itemCount - 1; with five items, rows 0 to 3 get the offset
        // and row 4 does not. With no adapter the comparison is false.
        val isLastItem = position == parent.adapter?.itemCount?.minus(1)

        if (position != RecyclerView.NO_POSITION &&
            !isLastItem
        ) {
            outRect.bottom = dividerHeight
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Without a layout manager or drawable there is nothing to measure or draw.
        if (parent.layoutManager == null || drawable == null) return

        canvas.save()
        // When clipToPadding is set, drawing is clipped to the padded area and the lines span only
        // the inside of the padding; otherwise they span the full width.
        val (left: Int, right: Int) = if (parent.clipToPadding) {
            canvas.clipRect(
                parent.paddingLeft, parent.paddingTop,
                parent.width - parent.paddingRight, parent.height - parent.paddingBottom
            )
            parent.paddingLeft to (parent.width - parent.paddingRight)
        } else {
            0 to parent.width
        }

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            val isLastItem = position == parent.adapter?.itemCount?.minus(1)

            if (position != RecyclerView.NO_POSITION &&
                !isLastItem
            ) {
                parent.layoutManager!!.getDecoratedBoundsWithMargins(child, childBounds)
                // Decorated bounds include the bottom offset, so the line fills the reserved gap;
                // adding translationY keeps it attached to a row while it animates. Example:
                // bottom 200, translation 0, height 2 gives bounds 198 to 200.
                val baseline = childBounds.bottom + child.translationY.roundToInt()

                drawable!!.setBounds(
                    left, baseline - dividerHeight,
                    right, baseline
                )
                drawable!!.draw(canvas)
            }
        }
        // Restoring the canvas undoes the clip so it does not affect later drawing.
        canvas.restore()
    }
}
