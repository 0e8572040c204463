/*
 * Drag shadow the same size as the view. The touch point sits centered horizontally and 50 pixels
 * below the shadow's bottom edge, so the shadow appears above the finger.
 */
package app.alarm.rule

import android.graphics.Point
import android.view.View

internal class ViewDragShadow(view: View?) : View.DragShadowBuilder(view) {
    @JvmField
    var view: View? = null

    override fun onProvideShadowMetrics(shadowSize: Point, touchPoint: Point) {
        view!!.run {
            val width: Int = this.width
            val height: Int = this.height
            shadowSize[width] = height
            touchPoint[this.width / 2] = this.height + 50
        }
    }
}
