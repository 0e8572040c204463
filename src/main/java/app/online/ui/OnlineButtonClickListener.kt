/*
 * Handles the click for one of several buttons on the microbiology screen, with the behaviour
 * chosen by the action code given at construction. Code 0 resets the owner's time window to end
 * now and reloads the data. Code 1 only logs. Every other code opens a share dialog, after first
 * checking the share mode. State is read from and written back to the owning fragment.
 */
package app.online.ui

import android.view.View
import app.archive.Logger2
import app.coroutine.ShareHelper
import app.share.ShareDialog
import common.ToastUtils
import app.vitals.datasets.CallbackDispatcher
import com.dorsaza.app.digistatmobile.R
import java.util.Calendar
import java.util.Date

class OnlineButtonClickListener(
    private val owner: MicrobiologyFragment,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                val currentIntervalPage = 0
                Logger2.verbose(owner.logTag, String.format("onCreateView::buttonRefresh::onClick: currentIntervalPage=%d", currentIntervalPage))

                // The calendar is shared owner state. It is re-based on the new end date and then
                // moved back to derive the start date. For example, at 14:00 with timeRangeHours
                // 6, startDate becomes 08:00.
                owner.endDate = Date(System.currentTimeMillis())
                owner.calendar.time = owner.endDate

                owner.calendar.add(
                    Calendar.HOUR_OF_DAY,
                    -1 * owner.timeRangeHours
                )
                owner.startDate = owner.calendar.time
                // The loader is shown before the fetch begins for the new window.
                owner.showLoader()
                owner.fetchPatientData()
            }

            1 -> {
                Logger2.verbose(
                    owner.logTag,
                    String.format("onCreateView::widgetButtonRangeUnitSwitch::onClick: ")
                )
            }

            else -> {
                // The activity and its module are force-unwrapped, so a null in either one throws
                // here.
                val shareMode =
                    owner.olActivity!!.olModule!!.shareMode

                Logger2.verbose(
                    owner.logTag,
                    String.format(
                        "onCreateView::buttonShare::onClick: shareMode=%d",
                        shareMode
                    )
                )

                // Only share mode 2 needs both checks. A missing collaboration app or an inactive
                // service shows a toast and returns before any dialog is built.
                if (shareMode == 2) {
                    if (!ShareHelper.isCollaborationChatInstalled(owner.olActivity!!)) {
                        // The message is a format string that receives the home title as its
                        // argument.
                        var homeIntentConstant0: String =
                            owner.getString(R.string.COP_note_error_NeedAppInstalled)
                        ToastUtils.showToast(
                            owner.olActivity!!,
                            String.format(homeIntentConstant0, owner.getString(R.string.home_title))
                        )
                        return
                    }

                    if (!owner.olActivity!!.isServiceActive()) {
                        ToastUtils.showToast(
                            owner.olActivity!!,
                            owner.getString(R.string.error_occurred)
                        )
                        return
                    }
                }

                Logger2.verbose(owner.logTag, "startShare")
                val shareDialog = ShareDialog(owner.activity!!, false)
                // The dialog is kept in owner.shareDialog, and show is called through that field
                // rather than the local.
                owner.shareDialog = shareDialog
                // The dialog's callback reaches the owner through CallbackDispatcher with code 7.
                // Its dismissal is reported through DismissListener with code 1.
                shareDialog.callback = CallbackDispatcher(
                    7,
                    owner
                )
                shareDialog.setOnDismissListener(DismissListener(owner, 1))
                owner.shareDialog!!.show()
            }
        }
    }
}
