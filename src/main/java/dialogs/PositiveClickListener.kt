package dialogs

import android.content.DialogInterface
import app.dialog.ConfirmCallback

/**
 * Positive button of a confirmation dialog: the callback is told that the user confirmed.
 */
class PositiveClickListener(private val callback: ConfirmCallback) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback.onConfirm()
    }
}
