package util

import android.view.View
import android.widget.TextView

/**
 * Small helpers for the views of the list rows.
 */
object ViewUtils {

    /**
     * Sets the text of a view that may be missing from the layout.
     */
    @JvmStatic
    fun setTextSafe(view: TextView?, text: CharSequence?) {
        view?.text = text ?: ""
    }

    /**
     * Shows the view, fading it in over [durationMs] milliseconds.
     */
    @JvmStatic
    fun fadeIn(view: View, durationMs: Long) {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(durationMs).start()
    }
}
