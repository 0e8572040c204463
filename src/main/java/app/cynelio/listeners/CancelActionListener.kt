/*
 * Handles button clicks in a PropertyValueDialog by reporting the result to the dialog's
 * changeListener, if one is set, and then dismissing the dialog.
 */
package app.cynelio.listeners

import android.view.View
import com.dorsaza.commonlib.exception.UMSError

class CancelActionListener(val owner: PropertyValueDialog, val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            // Action 0 reports a USER_CANCEL error; every other action value reports success with
            // the dialog's current property.
            0 -> {
                val listener = owner.changeListener
                listener?.onError(UMSError("USER_CANCEL"))
                owner.dismiss()
            }
            else -> {
                val listener = owner.changeListener
                listener?.onSuccess(owner.property)
                owner.dismiss()
            }
        }
    }
}
