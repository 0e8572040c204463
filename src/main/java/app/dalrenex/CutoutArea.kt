package app.dalrenex

import android.content.res.Resources
import android.graphics.Rect

/**
 * One display cutout and the screen edges it touches; a cutout that touches neither side edge is
 * the centre one.
 */
class CutoutArea(val rect: Rect) {
    val isLeft: Boolean
    val isTop: Boolean
    val isRight: Boolean
    val isBottom: Boolean
    val isCenter: Boolean

    init {
        val metrics = Resources.getSystem().displayMetrics
        isLeft = rect.left <= 0
        isTop = rect.top <= 0
        isRight = rect.right >= metrics.widthPixels
        isBottom = rect.bottom >= metrics.heightPixels
        isCenter = !isLeft && !isRight
    }
}
