package dialogs

import android.content.DialogInterface

/**
 * Negative button of a dialog: closes it and does nothing else.
 */
class DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
