package patient

import app.common.Bed as TaskHandler
import app.diary.dataset.DatasetCollection
import app.error.ErrorInfo
import i3.OnlineListener

/**
 * The patient data that an online page fragment receives from the online module's requests.
 */
interface PatientDataListener : OnlineListener {
    fun onUnformattedValue(errorInfo: ErrorInfo?, value: String?)
    fun onPatientListUpdated(error: ErrorInfo?, objects: ArrayList<*>?)
    fun onGetPatientMicroData(error: ErrorInfo?, microdata: ArrayList<*>?)
    fun onGetPatientParamsAsRow(errorInfo: ErrorInfo?, obj: DatasetCollection?)
    fun onPatientMicroDetailsResponse(errorInfo: ErrorInfo?, taskHandler: TaskHandler?)
    override fun onSettingsUpdated(error: ErrorInfo?, settings: TaskHandler?) = onPatientMicroDetailsResponse(error, settings)
    override fun onWidgetsLoaded(error: ErrorInfo?, collection: DatasetCollection?) = onGetPatientParamsAsRow(error, collection)
    fun onDataRefresh()
    fun onGetPatientDeviceEvents(error: ErrorInfo?, alarmList: ArrayList<*>?)
    fun onGetPatientLabData(error: ErrorInfo?, labDataList: ArrayList<*>?)
    fun onValidationHistory(error: ErrorInfo?, errorMsgs: ArrayList<*>?)
    fun onIndicationsResolved(indicationsLevel: Int, patientRef: String)
}
