package app.messages

import android.content.Context
import android.widget.Toast

/**
 * Shows short messages to the user.
 */
object ToastUtils {

    @JvmStatic
    fun showMessage(context: Context?, message: String?) {
        if (context == null || message.isNullOrEmpty()) return
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
