package app.ui

import android.content.Context
import android.widget.Toast

/**
 * Shows message in a short toast; a null message shows an empty one.
 */
fun Context.toastString(message: String?) {
    Toast.makeText(this, message ?: "", Toast.LENGTH_SHORT).show()
}
