package actions

import app.dialog.ConfirmCallback
import app.online.ui.PatientDataFragment
import com.dorsaza.commonlib.exception.UMSError

/**
 * Answer to the alert that the shown patient item is no longer valid: with kind 9 the online
 * fragment's screen goes back, whether the alert is confirmed or fails.
 */
class ActionCallback(val kind: Int, val target: Any) : ConfirmCallback {

    override fun onConfirm() {
        if (kind == 9) {
            (target as PatientDataFragment).olActivity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    override fun onError(error: UMSError) {
        onConfirm()
    }
}
