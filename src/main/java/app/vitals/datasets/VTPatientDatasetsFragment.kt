/*
 * Lists a patient's available datasets in a vertical RecyclerView and reacts to the responses for
 * loading, configuring and enrolling them. onCreateView finds the views, shows the patient header
 * and wires the retry button and the adapter to the shared datasets list. It then shows the loader
 * and, when the activity's service is active and a patient is set, calls loadPatientDatasets. That
 * method walks activity, module, apiService and httpClient, issuing the request or reporting a
 * failure at the first missing link. onVTMediaListResponse turns the answer into rows or an error
 * view, onVTEnrollResponse updates one row, and the two notification callbacks show success
 * dialogs.
 */
package app.vitals.datasets

import vitals.VitalsListRunnable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.callbacks.ObjectCallback
import app.callbacks3.UiCallback
import app.collections.ViewUtils
import app.error.ErrorInfo
import app.form.ui.VitalsAdapter
import app.listeners2.CallbackDispatcher
import app.model4.ScheduleEntry
import app.model4.SettingsState
import app.validation.ValidationResult
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.AvailableDatasetPatientDTO
import com.dorsaza.app.digistatmobile.ui.DGMRetryButtonLayout
import com.dorsaza.commonlib.exception.CodedError
import core.DomainItemContainer
import vitals.dataset.DatasetFetchAction

class VTPatientDatasetsFragment : VitalsBaseFragment3() {
    lateinit var datasetsRecyclerView: RecyclerView
    lateinit var datasetsAdapter: VitalsAdapter

    lateinit var layoutManager: LinearLayoutManager

    lateinit var viewEmptyState: View
    lateinit var loaderView: View
    lateinit var viewRetryButton: DGMRetryButtonLayout
    /**
     * Backing list given to VitalsAdapter; onVTMediaListResponse clears and refills it in place
     * before notifying the adapter.
     */
    val datasets: ArrayList<SettingsState> = ArrayList()

    /**
     * The loader hides both the list and the empty state, and it stays up until a response calls
     * showDatasets or showError.
     */
    fun showLoader() {
        loaderView.visibility = View.VISIBLE
        datasetsRecyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.GONE
    }

    /**
     * The empty state is not touched here, so after showError it stays visible unless showLoader
     * runs again.
     */
    fun showDatasets() {
        loaderView.visibility = View.GONE
        datasetsRecyclerView.visibility = View.VISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger2.debug("r", "onCreateView")
        val view = inflater.inflate(R.layout.vitals_fragment_datasets, container, false)
        datasetsRecyclerView = view.findViewById(R.id.vfd_datasets_recycler_view)
        viewEmptyState = view.findViewById(R.id.vfd_included_empty_view)
        loaderView = view.findViewById(R.id.vfd_loader)
        viewRetryButton = viewEmptyState.findViewById(R.id.vi_retry_button_layout)

        if (currentPatient != null) {
            notifier = com.google.android.material.datepicker.PatientHeader(view)
            // The service is read with !!, so this branch requires a bound service whenever a
            // patient is set.
            if (vtActivity?.serviceHelper?.service!!.isConnected()) notifier?.showItem(currentPatient?.item, vtActivity?.serviceHelper?.service!!.isConnected())
            else notifier?.showPatient(context, vtActivity?.patientFormat, DomainItemContainer(currentPatient?.item))
        }

        viewRetryButton.setOnClickListener(CallbackHandler(2, this))

        // vtActivity!! requires the fragment to be attached to its activity when the view is
        // created.
        datasetsAdapter = VitalsAdapter(datasets, vtActivity!!)
        datasetsAdapter.callback = DelegatingCallback(2, this)

        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.setAutoMeasureEnabled(true)

        datasetsRecyclerView.layoutManager = layoutManager
        ViewUtils.decorate(datasetsRecyclerView)
        datasetsRecyclerView.setHasFixedSize(false)
        datasetsRecyclerView.adapter = datasetsAdapter

        // load the datasets
        showLoader()
        // When any condition fails, no request is made and the loader shown above stays on screen.
        if (vtActivity != null && vtActivity!!.isServiceActive && currentPatient != null) loadPatientDatasets()
        return view
    }

    /**
     * The GET for available datasets is issued only when activity, module, apiService, its
     * listener and httpClient are all present; each missing link ends the call early.
     */
    fun loadPatientDatasets() {
        SavedStateHelpers.logInfo("getVTPatientDatasets: patient: %s", 1, "r", arrayOf<Any?>(currentPatient!!.patientId))
        val currentActivity = vtActivity
        if (currentActivity != null) {
            showLoader()
            val patientID: String = currentPatient!!.patientId
            Logger2.debug(currentActivity.logTag, "getVTAvailablePatientDatasets:: call")
            val module = currentActivity.vtModule
            if (module != null) {
                Logger2.debug(module.logTag, "getVTAvailablePatientDatasets:: call")
                val apiService = module.apiService
                if (apiService != null) {
                    // A missing listener ends the call with only a log entry and no response, so
                    // the loader remains visible.
                    if (apiService.listener == null) {
                        Logger2.verbose(apiService.logTag, "getAvailablePatientDatasets: IVTApiListener is null")
                        return
                    }
                    val httpClient = apiService.httpClient
                    if (httpClient != null) {
                        // For patientID "P1" the path is "/datasets/P1/available".
                        val url = String.format("/datasets/%s/available", patientID)
                        Logger2.verbose(apiService.logTag, String.format("getPatientDatasets: requesting url %s", url))
                        val headers = apiService.buildHeaders()
                        val fetchAction = DatasetFetchAction(apiService, patientID, 3)
                        // The callback is typed to decode an array of AvailableDatasetPatientDTO
                        // and hands the result to fetchAction, which holds the apiService and the
                        // patient id.
                        val handler = ObjectCallback(Array<AvailableDatasetPatientDTO>::class.java, 1)
                        handler.handler = fetchAction
                        httpClient.getWithParams(url, headers, handler)
                        return
                    }
                    Logger2.verbose(apiService.logTag, "getAvailablePatientDatasets: httpClient is null")
                    // A missing httpClient is reported to the module as a response with no data
                    // and error code 500.
                    apiService.module?.onGetAvailablePatientDatasetsResponse(
                        patientID,
                        null,
                        CodedError("Http not configured", 500, null)
                    )
                    return
                }
                Logger2.warn(module.logTag, "getVTAvailablePatientDatasets:: WARN: apiService is null")
                // A missing apiService is reported to the module directly, with code -999.
                module.onGetAvailablePatientDatasetsResponse(
                    patientID,
                    null,
                    CodedError("ApiService not available", -999, "ApiService not available")
                )
                return
            }
            Logger2.warn(currentActivity.logTag, "getVTAvailablePatientDatasets:: WARN: module is null")
            // A missing module is reported by running the runnable at once on the current thread,
            // with a ValidationResult of code -999.
            VitalsListRunnable(currentActivity, null, ValidationResult("Module not available", -999), 1).run()
            return
        }
        // Without an activity nothing is requested or reported, and only this log line is written.
        Logger2.verbose("r", "getVTPatientDatasets: activity is null")
    }

    /**
     * isGeneric true shows the retry button beside the message; false, used for empty results,
     * shows the message alone.
     */
    fun showError(error: String?, isGeneric: Boolean) {
        datasetsRecyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.VISIBLE
        viewRetryButton.visibility = View.VISIBLE
        viewRetryButton.setErrorMsg(error)
        if (isGeneric) viewRetryButton.retryButton.visibility = View.VISIBLE else viewRetryButton.retryButton.visibility =
            View.GONE
    }

    /**
     * An error is only logged, and on success the dialog appears only while a patient is set.
     */
    override fun onStandardResponse(error: ErrorInfo?, standardID: String) {
        if (error!=null){
            SavedStateHelpers.logInfo(
                "onNotifyVTDatasetConfigurationUpdated:: ERR: %s", 1, "r", arrayOf<Any?>(error.formatMessage())
            )
        }else{
            SavedStateHelpers.logInfo(
                "onNotifyVTDatasetConfigurationUpdated:: standardDatasetId: %s",
                1,
                "r",
                arrayOf<Any?>(standardID)
            )
            if (currentPatient!=null){
                vtActivity?.dialogHelper?.showOkDialog(context?.getString(R.string.message_success_update_dataset_configure), CallbackDispatcher(2, this))
            }
        }
    }

    override fun onServiceBound() {
        super.onServiceBound()
        Logger2.verbose("r", "onServiceBound")
    }

    /**
     * The four outcomes are an error (message with retry), null or empty (no-datasets message
     * without retry), or data that replaces every row.
     */
    override fun onVTMediaListResponse(itemId: String?, medias: Array<ScheduleEntry>?, error: ValidationResult?) {
        SavedStateHelpers.logDebug(
            "onVTGetPatientDatasetsResponse:: callback patientID: %s , datasets: %s",
            2,
            "r",
            arrayOf<Any?>(itemId, medias)
        )
        if (error != null) {
            Logger2.warn("r", String.format("onVTGetPatientDatasetsResponse: WARN: error=%s", error))
            showDatasets()
            showError(error.formatMessage(), true)
        } else if (medias == null) {
            Logger2.verbose("r", String.format("onVTGetPatientDatasetsResponse: No dataset found"))
            showDatasets()
            showError(context?.getString(R.string.no_datasets_configured), false)
        } else if (medias.isEmpty()) {
            Logger2.verbose("r", String.format("onVTGetPatientDatasetsResponse: No dataset found"))
            showDatasets()
            showError(context?.getString(R.string.no_datasets_configured), false)
        } else {
            Logger2.verbose("r", String.format("onVTGetPatientDatasetsResponse: datasets size: %d", medias.size))
            showDatasets()
            datasets.clear()
            // Rows are ordered by id and then by name, so (2,A), (1,B), (1,A) become (1,A), (1,B),
            // (2,A).
            medias.sortedWith(compareBy<ScheduleEntry>({ it.id }, { it.name })).forEach {
                // isEnabled fills both flag and savedFlag, hasAlert fills originalFlag and
                // enabled, and durationMinutes fills originalCount and savedCount, so each pair
                // starts equal.
                val settings = SettingsState()
                settings.value = it.id
                settings.originalFlag = it.hasAlert
                settings.originalCount = it.durationMinutes
                settings.flag = it.isEnabled
                settings.label = it.name
                settings.title = it.label
                settings.state = it.timing
                settings.savedFlag = it.isEnabled
                settings.enabled = it.hasAlert
                settings.savedCount = it.durationMinutes
                datasets.add(settings)
            }
            datasetsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * A null configuration shows the error dialog; otherwise the row with the same value is found
     * and updated according to result and saved.
     */
    override fun onVTEnrollResponse(
        itemID: String?,
        configuration: SettingsState?,
        saved: Boolean,
        scheduleID: String?,
        result: ValidationResult?
    ) {
        if (configuration == null) {
            ViewUtils.logError(
                "onVTUpdatePatientDatasetConfigurationResponse::ERR: datasetConfiguration is null",
                0,
                "r",
                arrayOf<Any?>()
            )
            vtActivity?.dialogHelper?.showOkDialog(getString(R.string.dgm_err_dataset_configuration),
                UiCallback(4,this))
            return
        }
        try {
            // first throws when no row has this value, and the catch below then shows the same
            // error dialog.
            val settings = datasets.first { s ->
                s.value == configuration.value
            }
            // A non-null result replaces the row's entries with its single formatted message, and
            // when saved is true the flag reverts to savedFlag.
            if (result != null) {
                settings.entries.clear()
                settings.entries.add(result.formatMessage())
                if (saved){
                    settings.flag = settings.savedFlag
                }
            } else {
                // With no result, saved copies configuration.flag into both flags, while unsaved
                // copies originalFlag into originalFlag and enabled and originalCount into
                // savedCount.
                if (saved){
                    settings.savedFlag = configuration.flag
                    settings.flag = configuration.flag
                }else{
                    settings.originalFlag = configuration.originalFlag
                    settings.enabled = configuration.originalFlag
                    settings.savedCount = configuration.originalCount
                }
            }
            // The row is marked clean in every path that reaches this line.
            settings.dirty = false
            val value = settings.value!!
            // The position is looked up in the adapter's own items by value, not in datasets.
            val position = datasetsAdapter.items.indexOfFirst { vs -> vs.value == value }
            datasetsAdapter.notifyItemChanged(position)
        } catch (ex: Exception) {
            ViewUtils.logError("onVTUpdatePatientDatasetConfigurationResponse: error %s", 1, "r", arrayOf<Any?>(ex.message))
            vtActivity?.dialogHelper?.showOkDialog(getString(R.string.dgm_err_dataset_configuration),
                UiCallback(4,this))
        }
    }

    override fun onEnrollmentResponse(
        patientID: String,
        stdDatasetID: String,
        enrollID: String,
        isNew: Boolean,
        error: ErrorInfo?
    ) {
        // The base class is called first; the dialog follows only on success and only when
        // patientID matches the current patient.
        super.onEnrollmentResponse(patientID, stdDatasetID, enrollID, isNew, error)
        if(error!=null){
            SavedStateHelpers.logInfo(
                "onNotifyVTEnableDatasetNotification:: ERR: %s", 1, "o", arrayOf<Any?>(error.formatMessage())
            )
        }else{
            SavedStateHelpers.logInfo(
                "onNotifyVTEnableDatasetNotification:: patientID: %s, standardDatasetID: %s",
                2,
                "o",
                arrayOf<Any?>(patientID, stdDatasetID)
            )
            if (currentPatient!=null && patientID==currentPatient?.patientId){
                vtActivity?.dialogHelper?.showOkDialog(getContext()?.getString(R.string.message_success_update_dataset_configure), CallbackDispatcher(4, this))
            }
        }
    }

    companion object {
        const val INITIAL_STATE = 0
    }
}
