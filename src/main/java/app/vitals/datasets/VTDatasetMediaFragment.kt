/*
 * Displays, in a three-column grid, the media of one actual dataset, keeping only the entries
 * whose itemId equals dataSetType. onCreateView builds the patient header and binds a MediaAdapter
 * to actualDatasetItems. It asks the activity for the media list only when that list is empty and
 * a dataset id is known. The list response refills actualDatasetItems in place, then refreshes the
 * adapter and the title count. Each download response updates the error flag and label of the
 * matching items and then hands further work to the UI thread.
 */
package app.vitals.datasets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.carousel.TaskRunnable
import app.collections.ViewUtils
import app.error.ErrorInfo
import app.form.ui.MediaAdapter
import types.MediaType
import app.model4.PlaybackSession
import app.model4.RemoteInfo
import common.ToastUtils
import app.validation.ValidationResult
import com.dorsaza.app.digistatmobile.R
import core.DomainItemContainer

/**
 * Shows, in a grid, the images of one actual dataset that belong to the item dataSetType.
 */
class VTDatasetMediaFragment(datasetId: String?, datasetName: String?, sensorName: String?, videoId: String?) :
    ActualDatasetBaseFragment(datasetId, datasetName, sensorName, videoId) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger2.debug("s", "onCreateView")
        val v: View = inflater.inflate(R.layout.vitals_fragment_media_list, container, false)

        // The header is built only for a set patient: a connected service shows the raw item,
        // otherwise the patient is shown with the activity's patientFormat.
        if (currentPatient != null) {
            notifier = com.google.android.material.datepicker.PatientHeader(v)
            if (vtActivity?.serviceHelper?.service?.isConnected() == true) notifier?.showItem(currentPatient!!.item, vtActivity?.serviceHelper?.service?.isConnected() == true)
            else notifier?.showPatient(
                context,
                vtActivity?.patientFormat,
                DomainItemContainer(currentPatient!!.item)
            )
        }

        recyclerView = v.findViewById(R.id.vfm_recycler_view)
        // The list response clears and refills this same actualDatasetItems list rather than
        // replacing it, then calls notifyDataSetChanged on this adapter.
        listAdapter = MediaAdapter(actualDatasetItems, false)
        listAdapter!!.listener = CallbackRouter(12, this)

        listAdapter!!.callbacks = this
        layoutManager = GridLayoutManager(context, 3).apply { setAutoMeasureEnabled(true) }
        recyclerView?.layoutManager = layoutManager
        recyclerView?.let { ViewUtils.decorate(it) }
        recyclerView?.setHasFixedSize(false)
        recyclerView?.adapter = listAdapter
        // if there are no items for the module simple get the list object from backend
        if ((vtActivity != null)) {
            // This needs currentPatient to be set, since it is read with !!, and a null
            // dataSetType is sent as an empty string.
            if(actualDatasetItems.isNullOrEmpty() && !actualDatasetId.isNullOrEmpty()) vtActivity?.requestActualDatasetMedias(currentPatient!!.patientId,actualDatasetId,dataSetType ?: "")
        }
        titleView = v.findViewById(R.id.vfm_title)

        emptyView = v.findViewById(R.id.vfm_empty_state_view)
        if (vtActivity != null)vtActivity!!.title = String.format(getString(R.string.vitals_dashboard), category)

        return v
    }

    override fun onVTDownloadActualDatasetMediaFileResponse(
        patientID: String?,
        actualDatasetID: String,
        itemID: String,
        mediaID: String?,
        filePath: String?,
        error: ErrorInfo?
    ) {
        super.onVTDownloadActualDatasetMediaFileResponse(
            patientID,
            actualDatasetID,
            itemID,
            mediaID,
            filePath,
            error
        )
        if (error==null){
            SavedStateHelpers.logDebug("onVTDownloadActualDatasetMediaFileResponse: mediaID=%s  OK!", 1, "s", arrayOf<Any?>(mediaID))
        }else{
            SavedStateHelpers.logWarn("onVTDownloadActualDatasetMediaFileResponse: WARN: mediaID=%s, error=%s", 2, "s", arrayOf<Any?>(mediaID, error))
        }
        // Every item whose remote id equals mediaID is updated, so duplicates all change and an
        // unknown id changes nothing.
        actualDatasetItems.filter { i->i.getRemoteId() == mediaID }.forEach { item ->
            item.inError = (error != null)
            // A successful or failed download both replace the label with the resolved path, or
            // with an empty string once the activity is gone.
            item.label = vtActivity?.resolveMediaPath(item) ?: ""
        }
        // The loop above changes only the item data, and the follow-up work is posted through
        // runOnUiThread.
        vtActivity?.runOnUiThread(TaskRunnable(23,this))
    }

    override fun onVTGetActualDatasetMediasResponse(
        patientID: String?,
        actualDatasetID: String,
        itemID: String,
        mediaList: Array<RemoteInfo>?,
        error: ValidationResult?
    ) {
        super.onVTGetActualDatasetMediasResponse(patientID, actualDatasetID, itemID, mediaList, error)
        // The grid is made visible before the error check, so it stays visible even when an error
        // is toasted.
        emptyView?.visibility = View.GONE
        recyclerView?.visibility = View.VISIBLE
        if (error != null) {
            // The early return happens only when the activity is present; with no activity, the
            // error falls through and the list is still processed.
            vtActivity?.let {
                ToastUtils.showToast(it, error.formatMessage())
                return
            }
        }
        val actualDataset = actualDatasetItems
        // A null mediaList keeps the old items but still refreshes the adapter and the title.
        if (mediaList != null) {
            // Only entries for item dataSetType are kept. With 5 entries and 2 matching, the title
            // shows 2.
            val list = mediaList.filter { dto ->  dto.itemId==dataSetType}
            // Clearing after filtering means that a list with no matching entries leaves the grid
            // empty.
            actualDataset.clear()
            list.forEach { medium ->
                val image = PlaybackSession()
                image.name = medium.fileName
                image.displayType = MediaType.IMAGE
                image.lastItemId = medium.itemId
                image.updateRemoteInfo(medium)
                actualDataset.add(image)
            }
        }
        listAdapter?.notifyDataSetChanged()
        titleView?.let {
            // The title takes two arguments, the dataset type and the item count, and context!!
            // requires the fragment to be attached.
            val format = context!!.getString(R.string.vitals_one_image)
            ViewUtils.setFormattedText(arrayOf<Any?>(dataSetType, actualDataset.size),
                2,
                format,
                it
            )
        }
    }
}
