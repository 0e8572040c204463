package callbacks

import app.archive.Logger2
import app.cynelio.domain.OrderDetailFragment
import app.dialog.ConfirmCallback
import com.dorsaza.commonlib.exception.UMSError

/**
 * Called each minute while an order's action screen is shown: the execution time shown follows
 * the clock until the user picks one.
 */
class ActionTimeCallback(val kind: Int, val fragment: OrderDetailFragment) : ConfirmCallback {

    override fun onConfirm() {
        val session = fragment.bmActivity?.session ?: return
        if (session.startTime == session.scheduledTime && session.executedTime == -1L) {
            fragment.notesView.writeScheduleTime(null)
        }
    }

    override fun onError(error: UMSError?) {
        Logger2.warn("ActionTimeCallback", String.format("onError: %s", error))
    }
}
