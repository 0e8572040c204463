/*
 * Lays out children left to right in rows, starting a new row when the next child would cross the
 * right padding. onMeasure measures each visible child and applies the wrap rule to find the total
 * height. onLayout then repeats the walk with those measured sizes to place the children, so both
 * passes must keep the same wrap test to agree. GONE children take no space.
 */
package com.dorsaza.app.digistatmobile.modules.diary.ui.note

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

open class GridViewGroup : ViewGroup {

    constructor(context: Context, attrs: AttributeSet?) :
            super(context, attrs)

    final override fun onLayout(
        changed: Boolean,
        l: Int,
        t: Int,
        r: Int,
        b: Int
    ) {

        val width = r - l

        var xpos = paddingLeft
        var ypos = paddingTop

        var childidx = 0
        val ii = childCount

        var maxChildHeight = 0

        while (childidx <= ii) {
            val child = getChildAt(childidx)

            if (child != null && child.visibility != View.GONE) {
                // For example, with width 300, padding 10 on each side and children 120 wide, the
                // first two end at x=250. A third would reach 250+120+10=380 > 300, so it starts a
                // new row at x=10.
                if (xpos + child.measuredWidth + paddingRight > width) {
                    xpos = paddingLeft
                    ypos += maxChildHeight
                    maxChildHeight = child.measuredHeight
                }
                // Counted after the wrap check, so a wrapping child's height goes to its own row.
                maxChildHeight =
                    Math.max(child.measuredHeight, maxChildHeight)
                child.layout(
                    xpos, ypos, xpos
                            + child.measuredWidth, ypos
                            + child.measuredHeight
                )

                xpos += child.measuredWidth
            }

            childidx++
        }

    }

    final override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {

        // Because resolveSize is given a desired size of 0, it yields the spec's size only for an
        // exact spec; for an at-most or unspecified spec the width resolves to 0.
        val width = View.resolveSize(0, widthMeasureSpec)

        var xpos = paddingLeft
        var ypos = paddingTop

        var childidx = 0
        val ii = childCount

        var maxChildHeight = 0

        while (childidx <= ii) {
            val child = getChildAt(childidx)

            if (child != null && child.visibility != View.GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec)

                if (xpos + child.measuredWidth + paddingRight > width) {
                    xpos = paddingLeft + child.measuredWidth
                    ypos += maxChildHeight
                    maxChildHeight = child.measuredHeight
                } else {
                    xpos += child.measuredWidth
                }
                maxChildHeight =
                    Math.max(child.measuredHeight, maxChildHeight)
            }

            childidx++
        }

        // The height is the top of the last row plus that row's tallest child; the bottom padding
        // is added before resolving against the spec.
        val desiredHeight = ypos + maxChildHeight
        val desiredWidth = width

        setMeasuredDimension(
            desiredWidth, View.resolveSize(desiredHeight + paddingBottom, heightMeasureSpec)
        )
    }

}
