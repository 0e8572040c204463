package app.callbacks3

import android.graphics.Bitmap
import androidx.core.util.Pair
import app.archive.Logger2
import app.coroutine.ShareHelper
import app.dataset.details.MediaItemView
import app.dialog.ResultCallback
import app.highlights.HighlightListener
import app.diary.dialogs.DateFilterDialog
import app.diary.ui.DiaryFilterFragment
import app.online.ui.OnlineWidgetsFragment
import app.online.ui.ScreenshotTask2
import app.util.ToastUtils
import app.util3.AppUtils
import app.vitals.row.VitalItemRow
import com.dorsaza.commonlib.exception.UMSError
import vitals.VitalsDateFormats
import java.util.Calendar

// One callback class for pickers and dialogs; the kind picks the behaviour and the type of target.
class ClickAction2(
    @JvmField
    val kind: Int,
    @JvmField
    val target: Any?
) : ClickAction, ResultCallback, HighlightListener {

    /**
     * A date range was chosen: kind 10 filters the diary by it, and kind 15 hands it from the date
     * filter dialog to its diary filter and closes the dialog.
     */
    override fun onSelection(selection: Pair<Long, Long>) {
        when (kind) {
            10 -> (target as DiaryFilterFragment).delegatingCallback.onDateChanged(selection.first, selection.second)
            15 -> {
                val dialog = target as DateFilterDialog
                dialog.datePicker?.onDateChanged(selection.first, selection.second)
                dialog.dismiss()
            }
        }
    }

    /**
     * The picker closed with no range: kind 10 redraws the diary filter's buttons; kind 15 leaves
     * the date filter dialog open.
     */
    override fun onNoSelection() {
        if (kind == 10) (target as DiaryFilterFragment).updateButtonStates()
    }

    /**
     * Kind 9: the share dialog's choice for the widgets page, "SHARE_LINK" or "SHARE_IMG"; share
     * mode 2 shares through the collaboration app. Kind 14: the resized picture of a media item is
     * shown in it.
     */
    override fun onSuccess(value: Any?) {
        when (kind) {
            9 -> {
                val fragment = target as OnlineWidgetsFragment
                val activity = fragment.olActivity ?: return
                val module = activity.olModule ?: return
                val shareMode = module.getShareMode()
                val params = AppUtils.buildPatientPageParams(fragment.olItem, fragment.currentPage)
                if ("SHARE_LINK".equals(value as? String, ignoreCase = true)) {
                    if (shareMode == 2) {
                        val label = AppUtils.buildPatientLabel(activity, fragment.olItem)
                        ShareHelper.startLinkShare(activity, label, module.title.orEmpty(), module.identifier.orEmpty(), params)
                    } else {
                        ShareHelper.sendText(activity, ShareHelper.buildQueryUrl(module.title.orEmpty(), params))
                    }
                } else if ("SHARE_IMG".equals(value as? String, ignoreCase = true)) {
                    Thread(ScreenshotTask2(fragment, shareMode == 2, 0)).start()
                }
            }
            14 -> (target as MediaItemView).imgView.setImageBitmap(value as Bitmap)
        }
    }

    override fun onError(error: UMSError?) {
        Logger2.warn("ClickAction2", String.format("onError: kind=%d, %s", kind, error))
    }

    /**
     * Kind 5: the date picker of a vitals date row set [year], [month] (from 0) and [dayOfMonth].
     * The row keeps its time of day, shows the new value and, for a primary item, recomputes the
     * score.
     */
    override fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
        val row = target as VitalItemRow
        val calendar = row.valueHolder as Calendar
        calendar.set(year, month, dayOfMonth)
        row.setLastValue(ToastUtils.formatDate(calendar.time, VitalsDateFormats.isoDateTimeFormat))
        row.setChanged(true)
        row.drawParameterValue(row.lastValue)
        if (row.item?.isPrimary == true) row.builder?.fragment?.forceCalculateScore(false)
    }
}
