package identity.ui

import android.view.View
import android.view.animation.Animation

/**
 * A view that plays its default or its alternate animation on the next [TaskRunner] kind 1 run.
 */
class DataPoint(val view: View, val defaultTracker: Animation, val alternateTracker: Animation) {

    /** 1 asks for the alternate animation on the next run; any other value for the default one. */
    var pendingState = 0

    companion object {
        @JvmStatic
        fun applyDefault(point: DataPoint) {
            point.view.startAnimation(point.defaultTracker)
        }

        @JvmStatic
        fun applyAlternate(point: DataPoint) {
            point.view.startAnimation(point.alternateTracker)
        }
    }
}
