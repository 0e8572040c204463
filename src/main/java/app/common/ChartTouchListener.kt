package app.common

import android.view.MotionEvent
import android.view.View

/**
 * Keeps a chart's drags inside the chart: while a finger is down on it, the scrolling list that
 * holds it does not take the gesture over.
 */
class ChartTouchListener(val chart: View) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> chart.parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> chart.parent?.requestDisallowInterceptTouchEvent(false)
        }
        return false
    }
}
