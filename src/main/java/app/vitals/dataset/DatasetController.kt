package app.vitals.dataset

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import app.archive.Logger2
import app.cdss.DispatchTask
import app.chart.DispatchListener
import app.device.DeviceUtils
import app.model4.MeasurementItem
import app.model4.RenderPriority
import app.ui.util2.FileUtils
import app.vitals.datasets.VitalsBaseFragment3
import app.vitals.datasets.VitalsDatasetFragment
import app.vitals.row.CallbackHandler
import app.vitals.row.EditTextRow
import app.vitals.row.PanelRow
import app.vitals.row.ParameterRow
import app.vitals.row.VitalRow
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetSubItemDTO
import com.dorsaza.commonlib.exception.CodedError
import app.error.ErrorInfo
import java.io.File
import java.util.ArrayList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import app.callbacks.ObjectCallback
import state.DashboardFilterList
import threading.ThreadPriority
import app.util.ToastUtils
import vitals.dataset.SubitemResponseHandler

/**
 * Dataset Controller.
 */
class DatasetController {

    /**
     * TAG.
     *
     * @return TAG.
     */
    val logTag = this.javaClass.simpleName

    /**
     * Fragment that holds the dataset view.
     *
     * @return Fragment that holds the dataset view.
     */
    @JvmField var fragment: VitalsDatasetFragment? = null

    /**
     * List fo the items on the actualDataset.
     *
     * @return List fo the items on the actualDataset.
     */
    val components = ArrayList<ParameterRow>()

    /**
     * Components UI container.
     *
     * @return Components UI container.
     */
    var container: ViewGroup? = null

    /**
     * Edit mode passed to every row when rendering.
     */
    var rendered = false

    /**
     * Callback notified when the pending renders counter reaches zero.
     */
    var renderCallback: DispatchListener? = null

    /**
     * Number of row renders still outstanding. onRenderComplete fires renderCallback once this
     * drops to zero or below.
     */
    val pendingRenders = AtomicInteger(0)

    /**
     * Listener notified when a taken picture has been stored.
     */
    var listener: CallbackHandler? = null

    /**
     * Picture capture specific thread parameters.
     */
    var priority: ThreadPriority? = null

    /**
     * The user's display preference, handed on to each row.
     */
    var userSetting = 0
    var itemId = ""
    var capturing = false
    /**
     * Base name, without extension, of the stored picture in onPictureTaken.
     */
    var fileName = ""

    /**
     * Activity context.
     *
     * @return Activity context.
     */
    fun getActivity() = fragment?.activity

    /**
     * Application context.
     *
     * @return Application context.
     */
    fun getAppContext() = fragment?.activity?.applicationContext

    /**
     * APIContext context.
     *
     * @return APIContext context.
     */
    fun getContext() = fragment?.context

    /**
     * Alias to get resources from current fragment.
     *
     * @param resId Resource id to fetch.
     *
     * @return Resolved string, or empty if there is no fragment.
     */
    fun getStringRes(@StringRes resId: Int): String {
        val frag = fragment
        return if (frag != null) {
            frag.getString(resId)
        } else {
            ""
        }
    }

    /**
     * Iterator to visit all @ParameterRow instances.
     *
     * @return Iterator to visit all @ParameterRow instances.
     */
    fun componentIterator() = components.iterator()

    /**
     * Search existing @ParameterRow with specific item.
     *
     * @param itemId Item ID to match.
     *
     * @return Matching @ParameterRow.
     */
    fun findComponent(itemId: String): ParameterRow? {
        for (entry in components) {
            // Ids match case-insensitively and the first match wins. Every row must have a
            // non-null item.
            if (entry.item!!.id.equals(itemId, true)) {
                return entry
            }
        }
        return null
    }

    /**
     * Notify that dataset rendering have completed (single component).
     */
    fun onRenderComplete() {
        Logger2.debug(
            logTag, "checkRenderCompleteListener: counter=%d".format(Locale.getDefault(), pendingRenders.get())
        )

        // The callback fires whenever the decrement reaches zero or below. A call made with the
        // counter already at 0 still fires it (0 becomes -1).
        if (pendingRenders.decrementAndGet() <= 0) {
            renderCallback?.onError2(null)
            // Resetting after firing keeps an extra call from leaving the counter negative for the
            // next render batch.
            pendingRenders.set(0)
        }
    }

    /**
     * Copy from temporal directory to a definitive location.
     */
    fun copyPictureFile(
        sourceUri: Uri
    ): Uri {
        // On these devices the picture stays at its source URI, with no copy and no delete.
        if (DeviceUtils.isSh1Family()) {
            return sourceUri
        }

        val folder = getStringRes(R.string.str_pictures)
        val folderPath = FileUtils.getAppDirectory(getContext(), folder)

        // A random UUID name keeps copies in the folder from overwriting each other. The source
        // file is deleted after the copy, so the temporary file is consumed.
        val fileName = "%1s/%2s.jpg".format(folderPath, UUID.randomUUID().toString())
        val sourceFile = File(sourceUri.path)
        val destFile = File(fileName)

        FileUtils.copyFile(sourceFile, destFile)
        FileUtils.deleteFile(this.getContext(), sourceUri.path)
        return Uri.fromFile(File(fileName))
    }

    fun onPictureTaken(
        pictureUri: Uri
    ) {
        try {
            val newUri = this.copyPictureFile(pictureUri)
            // The stored name comes from the fileName property, not from the UUID copy name. For
            // example, fileName "abc" gives "abc.jpg".
            val shortName = "%s.jpg".format(fileName)

            Logger2.verbose(
                logTag, "onPictureTaken: path=%s, filename=%s".format(newUri.path, shortName)
            )

            val appUUID = FileUtils.getAppDirectory(getContext(), getStringRes(R.string.str_pictures))
            // When priority is set, the picture is stored on a new thread at that priority and the
            // method returns here. The run block executes only when priority is null, which
            // setPriority produces for DEFAULT and for unrecognized values.
            priority?.let {
                val worker = Thread { storePicture(newUri, appUUID, shortName) }
                worker.priority = it.value
                worker.start()
                return
            } ?: run {
                storePicture(newUri, appUUID, shortName)
            }
        } catch (e: Exception) {
            Logger2.warn(
                logTag, "notifyPictureTaken:: ERR: %s".format(e.message)
            )
            this.showToast(getStringRes(R.string.str_error_picture))
        }
    }

    private fun storePicture(newUri: Uri, appUUID: String, shortName: String) {
        try {
            run {
                if (runCatching { FileUtils.copyFile(File(newUri.path!!), File(appUUID, shortName)) }.isSuccess) {
                    FileUtils.deleteFile(this.getContext(), newUri.path)
                    listener?.let {
                        val filePath = "$appUUID/$shortName"
                        // Posting to the main looper runs the task on the main thread whatever
                        // thread calls onPictureTaken. If the listener owner is not a PanelRow,
                        // the cast throws and the catch shows the error toast even though the file
                        // was already moved.
                        Handler(Looper.getMainLooper()).post(
                            DispatchTask(it.owner as PanelRow, filePath, 12, shortName)
                        )
                    } ?: run {
                        Logger2.warn(
                            logTag, "onPictureTaken: WARN: No listener attached to the event"
                        )
                    }

                    return
                } else {
                    Logger2.warn(
                        logTag, "notifyPictureTaken:: WARN: file can not be moved"
                    )
                }

                // Reached only when the move failed.
                this.showToast(getStringRes(R.string.str_error_picture))
                return
            }
        } catch (e: Exception) {
            Logger2.warn(
                logTag, "notifyPictureTaken:: ERR: %s".format(e.message)
            )
            this.showToast(getStringRes(R.string.str_error_picture))
        }
    }

    /**
     * Redraws every rendered row with its current value. A vital row's field is left as typed, since
     * its text can be newer than the value last answered.
     */
    fun refresh() {
        for (row in this.components) {
            if (row.rowView != null && row !is VitalRow && row.valueView?.text?.toString() != row.lastValue) {
                row.drawParameterValue(row.lastValue)
            }
        }
    }

    /**
     * Check if any non-score row has pending data.
     *
     * @return If a non-score row has pending data.
     */
    fun hasPendingData(): Boolean {
        val changesList = this.componentIterator()
        var ret = false

        while (changesList.hasNext()) {
            val row = changesList.next()

            // Score rows never count as pending data.
            if (row.changed && !row.isScore()) {
                ret = true
                break
            }
        }

        Logger2.verbose(
            logTag, "checkIfHavePendingData: ret=%s".format(ret)
        )

        return ret
    }

    /**
     * Check if current row value have been modified.
     *
     * @return If row value have been modified.
     */
    fun isDatasetChanged(): Boolean {
        var ret = false

        for (item in this.componentIterator()) {
            /* Item should not be Score and not be initial */
            val invalidItem =
                (!item.lastValue.equals(item.originalValue, ignoreCase = true) || item.changed)
            if (invalidItem && !item.isScore()) {
                ret = true
                break
            }
        }

        Logger2.verbose(
            logTag, "checkIfDatasetIsChanged: ret=%s".format(ret)
        )

        return ret
    }

    /**
     * Check if a required dataset item has no value.
     *
     * @return If a required item without value is detected.
     */
    fun hasMissingRequired(): Boolean {
        val itr = this.componentIterator()

        while (itr.hasNext()) {
            val current = itr.next()
            val item = current.item

            if (!current.hasLastValue()) {
                if (item!!.hasThreshold == true) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Check if a table row (EditTextRow) follows a specific component.
     *
     * @param [component] Checked component.
     *
     * @return Search result
     */
    fun hasLaterTable(
        component: ParameterRow
    ): Boolean {
        var ret = false

        // rowType is used as this component's position in components, and the scan starts just
        // after it. If that position is the last one or beyond, the range is empty and the result
        // is false.
        val pivotIndex = component.rowType + 1

        for (index in pivotIndex until this.components.size) {
            val item = this.components[index]

            if (item is EditTextRow) {
                ret = true
                break
            }
        }

        return ret
    }

    /**
     * Build a list of valid DatasetItems for persistence.
     *
     * @return List of valid DatasetItems for persistence.
     */
    fun generateItemsForSave(): ArrayList<MeasurementItem> {
        val ret = ArrayList<MeasurementItem>()
        val itr = this.componentIterator()

        while (itr.hasNext()) {
            val current = itr.next()

            /* Ignore Score on save */
            Logger2.verbose(
                logTag, "generateItemsForSaveDataset: component: %s".format(current)
            )

            if (current.isScore()) {
                continue
            }

            val itemId = current.item!!.id
            val item = MeasurementItem()
            item.id = itemId

            // updateVisibility sets refreshHidden to false when it hides a row. Such rows are
            // saved with id and format but no value, and the required check below is skipped for
            // them.
            if (!current.refreshHidden) {
                /* Hidden components should be added to current list */
                item.format = current.item!!.format
                ret.add(item)
                continue
            }

            // A row counts as having a value if it has a last value or a non-empty lastIndex.
            if (current.hasLastValue() || current.lastIndex.isNotEmpty()) {
                item.value = current.lastValue
                item.format = current.item!!.format
                ret.add(item)
                continue
            }

            // A visible required row with no value empties the whole list. The caller then gets an
            // empty list, the same result as having no savable rows.
            if (current.item!!.hasThreshold == true) {
                Logger2.debug(
                    logTag,
                    "generateItemsForSaveDataset: detected list with REQUIRED parameter but no last value: %s".format(
                        current
                    )
                )
                /* Return empty list */
                ret.clear()
                break
            }
        }

        Logger2.debug(
            logTag, "generateItemsForSaveDataset: items size: %d".format(Locale.getDefault(), ret.size)
        )
        return ret
    }

    /**
     * Render all components into the container.
     *
     * @param [vtFragment] Fragment passed to every rendered row.
     */
    fun renderDataset(
        vtFragment: VitalsBaseFragment3
    ) {
        Logger2.verbose(
            logTag,
            "renderDataset: rows: %d, fragment=%s".format(Locale.getDefault(), this.components.size, vtFragment)
        )

        // Old row views are cleared first so re-rendering does not stack duplicates. container
        // must be set before this is called.
        this.container!!.removeAllViews()

        for (entry in this.components) {
            // Every row gets this controller and the current edit mode before it renders.
            entry.builder = this
            entry.editMode = this.rendered
            entry.renderRow(vtFragment, this.container!!)
        }

        // This call counts for one pending render. With the counter at 0 or 1, renderCallback
        // fires here.
        this.onRenderComplete()
    }

    /**
     * Scan dataset components and refresh visibility status and UI.
     *
     * @param [subitemIndex] Subitem index to match.
     * @param [itemValue] Value that makes the matching components visible.
     */
    fun updateVisibility(
        subitemIndex: String,
        itemValue: String
    ) {
        /* Search componenst with subitem and related item */
        val itr = this.componentIterator()

        while (itr.hasNext()) {
            val component = itr.next()

            val item = component.item

            // Rows with no item or without a quantity are never shown or hidden here.
            if (item == null || !item.hasQuantity) {
                continue
            }

            // Only rows whose subtitle equals subitemIndex are affected. They are shown when their
            // icon equals itemValue exactly, and hidden otherwise.
            if (subitemIndex == item.subtitle) {
                if (itemValue == item.icon) {
                    component.refreshHidden = true
                    component.rowView?.visibility = View.VISIBLE
                } else {
                    component.refreshHidden = false
                    component.rowView?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Request the subitems of an item for the selected value.
     *
     * @param [itemID] Parent Item.
     * @param [subItemId] Selected value sent with the request.
     */
    fun requestSubitem(
        itemID: String, subItemId: String
    ) {
        // Without a fragment the request is silently skipped.
        val frag = fragment
        if (frag != null) {
            val actualDataset = frag.actualDataset
            val vtActivity = frag.vtActivity
            if (vtActivity == null) {
                return
            }
            val patientId = frag.currentPatient!!.patientId

            // A null datasetId becomes an empty path segment.
            val datasetIndex = actualDataset!!.standardId ?: ""

            Logger2.debug(vtActivity.logTag, "getVTSubitemFromItem:: call")
            val module = vtActivity.vtModule
            if (module == null) {
                // Each missing stage reports its error to a different receiver: the activity, the
                // module, or the api listener.
                Logger2.warn(vtActivity.logTag, "getVTSubitemFromItem:: WARN: module is null")
                vtActivity.onSubitemFromItem(
                    patientId, itemID, datasetIndex, subItemId, null,
                    ErrorInfo("Module not available", -999)
                )
                return
            }

            Logger2.warn(module.logTag, "getSubitemFromItem:: call")
            val apiService = module.apiService
            if (apiService == null) {
                Logger2.warn(module.logTag, "getSubitemFromItem:: WARN: apiService is null")
                module.onGetSubitemFromItemResponse(
                    datasetIndex, itemID, patientId, subItemId, null,
                    CodedError("ApiService not available", -999, "ApiService not available")
                )
                return
            }

            // With no listener there is nobody to report to, so the call returns without any
            // callback.
            if (apiService.listener == null) {
                Logger2.verbose(apiService.logTag, "getSubitemFromItem: IVTApiListener is null")
                return
            }

            val httpClient = apiService.httpClient
            if (httpClient == null) {
                Logger2.verbose(apiService.logTag, "getSubitemFromItem: httpClient is null")
                apiService.listener?.onGetSubitemFromItemResponse(
                    datasetIndex, itemID, patientId, subItemId, null,
                    CodedError("Http not configured", 500, null)
                )
                return
            }

            // For example, patient "P1", dataset "D2", item "I3" and value "V" give
            // "/dataset-item/P1/sub-item/D2/I3?value=V".
            val url = "/dataset-item/%s/sub-item/%s/%s?value=%s".format(patientId, datasetIndex, itemID, subItemId)
            Logger2.verbose(apiService.logTag, "getSubitemFromItem: requesting url %s".format(url))
            val headers = apiService.buildHeaders()
            val handler = SubitemResponseHandler(apiService, patientId, itemID, datasetIndex, subItemId)
            val parser = ObjectCallback(DatasetSubItemDTO::class.java, 1)
            parser.handler = handler
            httpClient.getWithParams(url, headers, parser)
        }
    }

    /**
     * Send message to the dataset parent to display a toastmessage (if is available).
     *
     * @param [message] Translated message to be shown.
     */
    fun showToast(message: String) {
        this.fragment?.let {
            ToastUtils.showToast(
                (it.activity as VTActivity),
                message
            )
        }
    }

    /**
     * Return VTActivity where resides fragment.
     *
     * @return VTActivity where resides fragment.
     */
    fun getVtActivity(): VTActivity? = this.fragment?.activity as VTActivity?

    /**
     * Setup encapsulated thread pool priority.
     *
     * @param [priority] Priority value (0 default, 1 low, 2 medium, 3 high)
     */
    fun setPriority(priority: Int) {
        // Values outside 0..3 are logged and treated as DEFAULT.
        val dictionary = when (priority) {
            0 -> RenderPriority.DEFAULT
            1 -> RenderPriority.LOW
            2 -> RenderPriority.MEDIUM
            3 -> RenderPriority.HIGH
            else -> {
                Logger2.warn(
                    RenderPriority.TAG,
                    "fromInt: WARN: '%d' not recognized!".format(Locale.getDefault(), priority)
                )
                RenderPriority.DEFAULT
            }
        }

        // DEFAULT maps to null. That makes onPictureTaken move the picture on the calling thread
        // instead of starting a thread.
        this.priority = when (dictionary) {
            RenderPriority.DEFAULT -> null
            RenderPriority.LOW -> ThreadPriority.LOW
            RenderPriority.MEDIUM -> ThreadPriority.MEDIUM
            RenderPriority.HIGH -> ThreadPriority.HIGH
        }
    }

    companion object {
        const val NO_VALUE = 0
    }
}
