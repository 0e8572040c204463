/*
 * Click handler for the reason dialog's buttons: mode 0 reports a USER_CANCEL error, any other
 * mode sends the field's text, and both dismiss.
 */
package app.cynelio.listeners

import android.view.View
import com.dorsaza.commonlib.exception.UMSError

class ReasonButtonListener(val dialog: ReasonFieldView, val mode: Int): View.OnClickListener {
    override fun onClick(view: View?) {
        when(mode){
            0 -> {
                dialog.callback?.onError(UMSError("USER_CANCEL"))
                dialog.dismiss()
            }
            else -> {
                dialog.callback?.onSuccess(dialog.viewReasonEditText.text)
                dialog.dismiss()
            }
        }
    }
}
