/*
 * Handles the buttons of a LaboratoryPageFragment's page bar; the action code fixed at
 * construction picks the behaviour. Actions 0 and 1 move the fragment's currentDataListIndex one
 * page forward or back and redraw the list. Action 2 resets the time range to end now and fetches
 * patient data again, and the default branch opens a share dialog. The listener keeps no state of
 * its own; it reads and writes the fragment's fields and calls its methods directly. Sharing
 * continues in a background ScreenshotRunnable started at step 0, which drives the capture and
 * save.
 */
package app.online.ui

import com.dorsaza.app.digistatmobile.R
import android.view.View
import app.archive.Logger2
import app.coroutine.ShareHelper
import app.share.ShareDialog
import app.util.ToastUtils
import java.util.Calendar
import java.util.Date

class PageNavClickListener(
    private val fragment: LaboratoryPageFragment,
    private val action: Int
): View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            // Next page.
            0 -> {
                val tmpLog = String.format(
                    "buttonNext::onClick currentDataListIndex=%d",
                    fragment.currentDataListIndex
                )
                Logger2.verbose(fragment.logTag, tmpLog)
                // The index changes before showDataAsList() so that the new page is the one
                // rendered.
                ++fragment.currentDataListIndex
                fragment.showDataAsList()
            }
            // Previous page.
            1 -> {
                val tmpLog = String.format(
                    "buttonPrev::onClick currentDataListIndex=%d",
                    fragment.currentDataListIndex
                )
                Logger2.verbose(fragment.logTag, tmpLog)
                // As in the next-page branch, the decrement must come before showDataAsList() so
                // that the earlier page is the one drawn.
                --fragment.currentDataListIndex
                fragment.showDataAsList()
            }
            // Refresh: the range ends now and starts the configured number of hours earlier.
            2 -> {
                val tmpLog = String.format(
                    "onCreateView::buttonRefresh::onClick: currentIntervalPage=%d",
                    0
                )
                Logger2.verbose(fragment.logTag, tmpLog)
                val now = Date(System.currentTimeMillis())
                fragment.endDate = now
                val calendar = fragment.calendar
                calendar.time = now
                // Subtracting works through Calendar.add, so day and month boundaries roll over:
                // with timeRangeHours = 24 and now at 09:00, the start becomes 09:00 of the
                // previous day. The fragment's shared calendar is left holding the start time.
                calendar.add(Calendar.HOUR_OF_DAY, fragment.timeRangeHours * -1)
                fragment.startDate = calendar.time
                // Both startDate and endDate are set before either call, so the info text and the
                // fetch see the same new range.
                fragment.updateTimeRangeInfo()
                fragment.fetchPatientData()
            }
            3 -> {
                val tmpLog = String.format("onCreateView::widgetButtonRangeUnitSwitch::onClick: ")
                Logger2.verbose(fragment.logTag, tmpLog)
            }
            // Share.
            else -> {
                // Only share mode 2 needs the collaboration chat app and a connection; every other
                // mode goes straight to the dialog. The !! operators throw if the activity or its
                // module is null.
                val shareMode = fragment.olActivity!!.olModule!!.getShareMode()
                val tmpLog = String.format("onCreateView::buttonShare::onClick: shareMode=%d", shareMode)
                Logger2.verbose(fragment.logTag, tmpLog)
                if (shareMode == 2) {
                    if (!ShareHelper.isCollaborationChatInstalled(fragment.olActivity!!)) {
                        ToastUtils.showToast(
                            fragment.olActivity!!,
                            String.format(
                                fragment.getString(R.string.share_app_missing_msg),
                                fragment.getString(R.string.share_app_name)
                            )
                        )
                        // Returning here leaves without creating a dialog, so fragment.shareDialog
                        // stays as it was.
                        return
                    }
                    if (!fragment.olActivity!!.connected) {
                        ToastUtils.showToast(
                            fragment.olActivity!!,
                            fragment.getString(R.string.share_no_connection_msg)
                        )
                        return
                    }
                }
                Logger2.verbose(fragment.logTag, "startShare")
                val shareDialog = ShareDialog(fragment.activity!!, false)
                // The fragment keeps the open dialog in a field, and the dismiss listener below
                // sets it back to null.
                fragment.shareDialog = shareDialog
                // The chosen format goes to a new thread at step 0, so the 200 ms pause runs off
                // the UI thread before capture starts.
                shareDialog.onShareSelected = { shareAsImage ->
                    Thread(ScreenshotRunnable(fragment, shareAsImage, 0)).start()
                }
                shareDialog.setOnDismissListener { fragment.shareDialog = null }
                fragment.shareDialog!!.show()
            }
        }
    }

}
