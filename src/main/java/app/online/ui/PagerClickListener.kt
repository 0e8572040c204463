/*
 * Drives the widgets screen's time window and its buttons. The action code picks one of six
 * behaviours: page forward, page back, refresh, share, close the sliding values panel, or open the
 * pending parameter list. Paging and refresh share the owner's calendar, fromDate, toDate,
 * timeInterval and pageIndex. The window always spans timeInterval hours. Page 0 is the window
 * ending at the present, and negative pages lie further back. Each window change updates the range
 * label, hides the sliding indicator, and then fetches data.
 */
package app.online.ui

import android.text.format.DateUtils
import android.view.View
import app.archive.Logger2
import app.callbacks3.ClickAction2
import app.coroutine.ShareHelper
import app.online.dialog.ParameterListDialog
import app.share.ShareDialog
import app.util.ToastUtils
import com.dorsaza.app.digistatmobile.R
import java.util.Calendar
import java.util.Date

class PagerClickListener(
    private val owner: OnlineWidgetsFragment,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> {
                // Stop paging forward once the window already reaches the present
                if (owner.pageIndex >= 0 && owner.calendar.time.compareTo(
                        Date(
                            System.currentTimeMillis() - (
                                    DateUtils.MINUTE_IN_MILLIS * 2
                                    )
                        )
                    ) >= 0
                ) {
                    Logger2.debug(
                        owner.logTag,
                        String.format(
                            "onCreateView::buttonNext::onClick: MAX REACHED! currentIntervalPage=%d",
                            owner.pageIndex
                        )
                    )

                    return
                }


                // The index is raised before the new window is checked. The clamp below may reset
                // it to 0.
                owner.pageIndex++


                Logger2.info(
                    owner.logTag,
                    String.format(
                        "onCreateView::buttonNext::onClick: currentIntervalPage=%d",
                        owner.pageIndex
                    )
                )


                // The calendar is re-based on the old end so the next window starts exactly where
                // the previous one ended.
                owner.calendar.time = owner.toDate


                // shift one interval later
                owner.fromDate = owner.toDate
                // For example, with toDate 10:00 and timeInterval 6, the window becomes 10:00 to
                // 16:00.
                owner.calendar.add(Calendar.HOUR_OF_DAY, owner.timeInterval)
                owner.toDate = owner.calendar.time

                // If the shifted end lies in the future, the window is pinned to end now. For
                // example, at 13:00 it becomes 07:00 to 13:00 and pageIndex resets to 0. Paging
                // forward therefore never shows a future window and lands on the live page.
                if (owner.calendar.time.compareTo(
                        Date(
                            System.currentTimeMillis()
                        )
                    ) > 0
                ) { // past the current time: let the window end now
                    owner.calendar.time = Date(System.currentTimeMillis())
                    // Going back one interval and then forward again leaves the calendar, and
                    // toDate, at the same "now" instant used for fromDate.
                    owner.calendar.add(Calendar.HOUR_OF_DAY, -1 * owner.timeInterval)
                    owner.fromDate = owner.calendar.time


                    owner.calendar.add(Calendar.HOUR_OF_DAY, owner.timeInterval)
                    owner.toDate = owner.calendar.time

                    owner.pageIndex = 0
                }

                // The range is updated before the fetch so the label and the request both use the
                // new window.
                owner.updateTimerangeInfo()
                owner.widgetsAdapter.hideSlidingIndicator()
                owner.fetchPatientData()
            }

            1 -> {
                // No lower bound is checked, so paging back can continue indefinitely into
                // negative page numbers.
                owner.pageIndex--

                Logger2.verbose(
                    owner.logTag,
                    String.format(
                        "onCreateView::buttonPrev::onClick: currentIntervalPage=%d",
                        owner.pageIndex
                    )
                )

                // shift earlier
                owner.toDate = owner.fromDate
                // For example, with fromDate 08:00 and timeInterval 6, the window becomes 02:00 to
                // 08:00.
                owner.calendar.time = owner.fromDate
                owner.calendar.add(Calendar.HOUR_OF_DAY, -1 * owner.timeInterval)
                owner.fromDate = owner.calendar.time

                owner.updateTimerangeInfo()
                owner.widgetsAdapter.hideSlidingIndicator()
                owner.fetchPatientData()
            }

            2 -> {
                Logger2.verbose(
                    owner.logTag,
                    String.format(
                        "onCreateView::buttonRefresh::onClick: currentIntervalPage=%d",
                        owner.pageIndex
                    )
                )

                // The X axis label count is recomputed on every refresh, whichever page is shown.
                owner.setChartAxisX_LabelCount()

                // Only the live page slides forward to end now. On an earlier page, refresh
                // refetches the same window unchanged.
                if (owner.pageIndex == 0) {
                    owner.toDate = Date(System.currentTimeMillis())
                    owner.calendar.time = owner.toDate
                    owner.calendar.add(Calendar.HOUR_OF_DAY, -1 * owner.timeInterval)
                    owner.fromDate = owner.calendar.time

                    owner.updateTimerangeInfo()
                }

                owner.widgetsAdapter.hideSlidingIndicator()
                owner.fetchPatientData()
            }

            3 -> {
                // As with the other share buttons, the module's share mode decides whether the
                // collaboration app and service checks apply.
                val shareMode =
                    owner.olActivity!!.olModule!!.shareMode

                Logger2.verbose(
                    owner.logTag, String.format(
                        "onCreateView::buttonShare::onClick: shareMode=%d",
                        shareMode
                    )
                )

                if (shareMode == 2) {
                    if (!ShareHelper.isCollaborationChatInstalled(owner.olActivity!!)) {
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
                // The dialog is kept in owner.shareDialog and shown through that field.
                owner.shareDialog = shareDialog
                // The dialog callback goes to the owner through ClickAction2 with code 9.
                // Dismissal is reported through WidgetDismissListener with code 0.
                shareDialog.callback = ClickAction2(9, owner)
                shareDialog.setOnDismissListener(WidgetDismissListener(owner, 0))
                owner.shareDialog!!.show()
            }

            4 -> {
                Logger2.verbose(owner.logTag, "slidingValuesCloseButton::onClick")

                // The container is set to GONE and then collapsed with a 200 ms animation through
                // ToastUtils.collapse.
                owner.slidingValuesContainer.visibility = View.GONE
                ToastUtils.collapse(owner.slidingValuesContainer, 200L)

                owner.widgetsAdapter.hideSlidingIndicator()
            }

            else -> {
                // With no pending widgets there is nothing to list, so no dialog opens.
                if (owner.pendingWidgets.isEmpty()) {
                    return
                }

                // A click is simulated on the close button so its handler runs before the dialog
                // appears.
                owner.slidingValuesCloseButton.performClick()
                val activity = owner.activity!!
                val dialog = ParameterListDialog(activity)
                // A non-cancelable dialog cannot be dismissed with back or an outside touch.
                dialog.setCancelable(false)
                dialog.setOwnerActivity(activity)
                dialog.pendingItems = owner.pendingWidgets
                dialog.show()
            }
        }
    }
}
