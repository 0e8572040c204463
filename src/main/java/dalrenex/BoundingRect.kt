package dalrenex

import android.content.res.Resources
import android.graphics.Rect

/**
 * One stored area of the display cutout: its bounds, its position in the stored list, and the
 * five flags saved with it (the screen edges it touches, and whether it is the centre one).
 */
class BoundingRect(@JvmField val rect: Rect) {
    @JvmField
    var index = 0
    @JvmField
    var isLeft = false
    var isTop = false
    @JvmField
    var isRight = false
    var isBottom = false
    var isCenter = false

    override fun toString(): String {
        return "BoundingRect{$index, $rect, left=$isLeft, top=$isTop, right=$isRight, bottom=$isBottom, " +
            "center=$isCenter}"
    }

    companion object {
        /**
         * The area of a display cutout with the screen edges it touches; one that touches neither
         * side edge is the centre one.
         */
        @JvmStatic
        fun of(rect: Rect): BoundingRect {
            val metrics = Resources.getSystem().displayMetrics
            val area = BoundingRect(rect)
            area.isLeft = rect.left <= 0
            area.isTop = rect.top <= 0
            area.isRight = rect.right >= metrics.widthPixels
            area.isBottom = rect.bottom >= metrics.heightPixels
            area.isCenter = !area.isLeft && !area.isRight
            return area
        }

        const val TAG = "BoundingRect"

        /** The display's width in pixels, shared by every area. */
        @JvmStatic
        var screenWidth = 0

        /** The display's real height in pixels, shared by every area. */
        @JvmStatic
        var screenHeight = 0
    }
}
