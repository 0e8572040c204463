package refresh

import app.dialog.ErrorCallback
import app.ui.grid.GridWidgetView
import com.dorsaza.commonlib.exception.UMSError

/**
 * Completion of a grid's data change: with [kind] 8, the filtered grid of [target] redraws its
 * rows, labels and time headers before [callback] hears of the result.
 */
class RefreshDispatcher(val kind: Int, val target: Any, val callback: ErrorCallback) : ErrorCallback {

    override fun onError2(error: UMSError?) {
        when (kind) {
            8 -> (target as GridWidgetView).let { grid ->
                grid.valuesAdapter.apply {
                    // One row a time point of the filtered grid.
                    rows.clear()
                    rows.addAll(gridData.timestamps)
                    notifyDataSetChanged()
                }
                grid.showLabelsAndTimes()
            }
        }
        callback.onError2(error)
    }
}
