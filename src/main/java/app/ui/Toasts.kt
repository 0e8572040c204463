package app.ui

import android.content.Context
import android.widget.Toast

/**
 * Shows a short toast from any context, such as a screen.
 */
fun Context.showToast(text: CharSequence?) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
