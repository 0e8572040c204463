package app.ui.util

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat

/**
 * Small view helpers for lists and screens: toasts, safe and HTML text, focus and a fade-in.
 */
object ToastUtils {

    @JvmStatic
    fun showToast(context: Context?, message: String?) {
        if (context == null || message.isNullOrEmpty()) return
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /** Sets [text] on a view that may be missing from the layout; null text clears it. */
    @JvmStatic
    fun setTextSafe(view: TextView?, text: CharSequence?) {
        view?.text = text ?: ""
    }

    @JvmStatic
    fun setHtmlText(view: TextView?, html: String?) {
        view?.text = HtmlCompat.fromHtml(html ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /** Shows the view, gives it the focus and opens the keyboard on it. */
    @JvmStatic
    fun focusView(view: View?) {
        if (view == null) return
        view.visibility = View.VISIBLE
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Keeps the view from scrolling with a finger: move events are consumed. */
    @JvmStatic
    fun disableScroll(view: View?) {
        view?.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) v.performClick()
            event.action == MotionEvent.ACTION_MOVE
        }
    }

    @JvmStatic
    fun fadeIn(view: View?, durationMs: Long) {
        if (view == null) return
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(durationMs).start()
    }
}
