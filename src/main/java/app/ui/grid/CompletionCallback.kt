package app.ui.grid

import android.view.View
import app.archive.Logger2
import app.dialog.ErrorCallback
import com.dorsaza.commonlib.exception.UMSError

class CompletionCallback(
    private val grid: GridWidgetView,
    private val callback: ErrorCallback,
    private val type: Int
) : ErrorCallback {
    override fun onError2(error: UMSError?) {
        // Type 0 ends grid rendering. It hides the loader, shows the values list and then reports
        // the error passed in, which is null when rendering succeeded.
        when (type) {
            0 -> {
                Logger2.verbose(grid.TAG, "prepareUI::renderizeGrid:onCompleted")
                Logger2.verbose(grid.TAG, "prepareUI: Performance check text grid rendering end".format())
                GridWidgetView.hideLoader(grid)
                grid.valuesRecyclerView.visibility = View.VISIBLE
                androidx.savedstate.SavedStateHelpers.logInfo("prepareUI: Performance check lab: End", 0, grid.TAG, arrayOf<Any>())
                callback.onError2(error)
            }

            else -> {
                // Other types pass the error on unchanged.
                Logger2.verbose(grid.TAG, "setPatientDataAsync::setPatientData::onCompleted")
                callback.onError2(error)
            }
        }
    }
}
