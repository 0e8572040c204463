package textutil

import android.widget.TextView
import androidx.core.text.HtmlCompat

/**
 * Shows text that carries simple HTML marks, such as bold parts, in a text view.
 */
object HtmlText {

    @JvmStatic
    fun setHtml(view: TextView, html: String) {
        view.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
