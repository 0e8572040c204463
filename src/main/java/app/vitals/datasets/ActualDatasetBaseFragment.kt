/*
 * Base for screens that show the items of one actual dataset. It keeps the dataset identity given
 * at construction, the view references that subclasses fill in, and the list of PlaybackSession
 * items. When an edit notification or a patient list response names the same dataset id as this
 * screen, it shows an OK dialog. Confirming that dialog goes through CallbackDispatcher type 0 and
 * presses back to leave the screen. It saves the activity title on attach and restores it on stop,
 * hides three menu items, and presses back on disconnect.
 */
package app.vitals.datasets

import android.content.Context
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.carousel.TaskRunnable
import app.collections.ViewUtils
import app.error.ErrorInfo
import app.form.ui.MediaAdapter
import app.model4.PlaybackSession

/**
 * All four identity values are nullable, so a screen built with a null actualDatasetId also
 * matches notifications whose datasetId is null.
 */
abstract class ActualDatasetBaseFragment(
    val actualDatasetId: String?,
    val datasetTitle: String?,
    val category: String?,
    val dataSetType: String?
) : VitalsBaseFragment3() {
    var titleView: TextView? = null
    var emptyView: View? = null
    var recyclerView: RecyclerView? = null
    var listAdapter: MediaAdapter? = null
    var layoutManager: LinearLayoutManager? = null
    var savedTitle: CharSequence? = null
    /**
     * Holds the same list instance for the fragment's whole life, so updates to its items are made
     * in place. The download response below finds its entries by remote id.
     */
    val actualDatasetItems: ArrayList<PlaybackSession> = ArrayList<PlaybackSession>()

    final override fun onPatientListResponse(
        patientID: String,
        mediaXml: String?,
        datasetId: String?,
        info: ErrorInfo?
    ) {
        // Any error report ends handling here, before the ids are compared, so an error never
        // shows the close dialog.
        if (info != null) {
            ViewUtils.logError("onNotifyVTActualDatasetDeleted: ERR: %s", 1, "h", arrayOf<Any?>(info.formatMessage()))
            return
        }
        // Kotlin == on nullable strings is true when both are null or when both hold equal text.
        if (actualDatasetId == datasetId) {
            val msg = "onNotifyVTActualDatasetDeleted:: close current view, actualDatasetId: %s"
            androidx.savedstate.SavedStateHelpers.logInfo(msg, 1, "h", arrayOf<Any?>(actualDatasetId))
            val activity = vtActivity
            if (activity != null) {
                val dialogs = activity.connectionHelper
                if (dialogs != null) {
                    // The dialog needs both an activity and its connectionHelper. If either is
                    // null, nothing is shown and the screen stays open.
                    val text = getString(2131952056)
                    // Type 0 makes the dispatcher's onConfirm cast its target back to this
                    // fragment and press back on its activity.
                    val callback = CallbackDispatcher(0, this)
                    dialogs.showOkDialog(text, callback)
                }
            }
        }
    }

    final override fun onAttach(context: Context) {
        super.onAttach(context)
        // The title is captured when the fragment attaches, so onStop can put it back after a
        // subclass changes it. If there is no activity at that point, null is stored.
        savedTitle = vtActivity?.title
    }

    final override fun onPrepareOptionsMenu(menu: Menu) {
        // findItem returns null when the menu lacks an id, so each of the three hides is guarded.
        val item1 = menu.findItem(2131296356)
        if (item1 != null) item1.isVisible = false
        val item2 = menu.findItem(2131296354)
        if (item2 != null) item2.isVisible = false
        val item3 = menu.findItem(2131296355)
        if (item3 != null) item3.isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

    final override fun onStop() {
        super.onStop()
        vtActivity?.setTitle(savedTitle)
    }

    final override fun onVTDisconnect() {
        super.onVTDisconnect()
        Logger2.verbose("h", "onVTDisconnect")
        // Leaves the screen through the back dispatcher once the connection drops.
        vtActivity?.onBackPressedDispatcher?.onBackPressed()
    }

    override fun onVTDownloadActualDatasetMediaFileResponse(
        deviceDescription: String?,
        actualDatasetID: String,
        itemID: String,
        mediaID: String?,
        mediaXml: String?,
        error: ErrorInfo?,
    ) {
        super.onVTDownloadActualDatasetMediaFileResponse(
            deviceDescription,
            actualDatasetID,
            itemID,
            mediaID,
            mediaXml,
            error,
        )
        if (error == null) {
            val msg = "onVTDownloadActualDatasetMediaFileResponse: mediaID=%s  OK!"
            androidx.savedstate.SavedStateHelpers.logDebug(msg, 1, "h", arrayOf<Any?>(mediaID))
        } else {
            val msg = "onVTDownloadActualDatasetMediaFileResponse: WARN: mediaID=%s, error=%s"
            androidx.savedstate.SavedStateHelpers.logWarn(msg, 2, "h", arrayOf<Any?>(mediaID, error))
        }
        // Every item whose remote id equals mediaID is updated, so duplicates all get the same
        // state. When nothing matches, no item changes but the UI task is still posted. The loop
        // walks a copy of the filter result.
        for (file in ArrayList<PlaybackSession>(
            actualDatasetItems.filter { it -> it.getRemoteId() == mediaID }
        )) {
            // The error flag is reset to false on success, so a retried download clears an earlier
            // failure.
            file.inError = error != null
            val activity = vtActivity
            // With no activity the label becomes an empty string rather than keeping its old
            // value.
            val path = if (activity != null) activity.resolveMediaPath(file) else ""
            file.label = path
        }
        // The items are updated before this TaskRunnable is posted to the UI thread, so it runs
        // after those changes.
        vtActivity?.runOnUiThread(TaskRunnable(22, this))
    }

    final override fun onNotifyVTActualDatasetEdited(
        patientID: String,
        mediaXml: String?,
        datasetId: String?,
        errorInfo: ErrorInfo?,
    ) {
        // The superclass handler runs first, then this one follows the same error, match and
        // dialog steps as onPatientListResponse.
        super.onNotifyVTActualDatasetEdited(patientID, mediaXml, datasetId, errorInfo)
        if (errorInfo != null) {
            ViewUtils.logError("onNotifyVTActualDatasetEdited: ERR: %s", 1, "h", arrayOf<Any?>(errorInfo.formatMessage()))
            return
        }
        if (actualDatasetId == datasetId) {
            val msg = "onNotifyVTActualDatasetEdited:: close current view, actualDatasetId: %s"
            androidx.savedstate.SavedStateHelpers.logInfo(msg, 1, "h", arrayOf<Any?>(actualDatasetId))
            val activity = vtActivity
            if (activity != null) {
                val dialogs = activity.connectionHelper
                if (dialogs != null) {
                    val text = getString(2131952056)
                    val callback = CallbackDispatcher(0, this)
                    dialogs.showOkDialog(text, callback)
                }
            }
        }
    }
}
