package ui

import android.widget.TextView
import androidx.core.text.HtmlCompat

/**
 * Shows [html] in this view with its markup applied, for example bold for `<b>`.
 */
fun TextView.setHtmlText(html: String) {
    text = html.toDisplayText()
}

/**
 * This text with its HTML markup turned into styled text.
 */
fun String.toDisplayText(): CharSequence = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
