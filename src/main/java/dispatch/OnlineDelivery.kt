package dispatch

import app.diary.dataset.DatasetCollection
import app.error.ErrorInfo
import com.dorsaza.app.digistatmobile.modules.online.OLActivity
import com.dorsaza.commonlib.exception.CodedError
import patient.PatientDataListener
import app.common.Bed as TaskHandler

/**
 * Hands one online module answer to the online screen: [response] names the request (0 device
 * events, 1 page widgets, 2 patient data rows, 3 micro details, 4 micro data, 5 page, 6 lab data,
 * 7 validation history, 8 pages, 9 unformatted value), [error] a failure or null, [data] the
 * result or null.
 */
internal fun OLActivity.deliverOnline(response: Int, error: ErrorInfo?, data: Any?) {
    when (response) {
        1 -> onPatientDataLoaded(error, data as ArrayList<*>?)
        2 -> onWidgetsLoaded(error, data as DatasetCollection?)
        5 -> onGetPatientPage(error, data as app.diary.model.DomainItem?, null)
        else -> for (fragment in getFragments2()) {
            if (fragment !is PatientDataListener) continue
            when (response) {
                0 -> fragment.onGetPatientDeviceEvents(error, data as ArrayList<*>?)
                3 -> fragment.onPatientMicroDetailsResponse(error, data as TaskHandler?)
                4 -> fragment.onGetPatientMicroData(error, data as ArrayList<*>?)
                6 -> fragment.onGetPatientLabData(error, data as ArrayList<*>?)
                7 -> fragment.onValidationHistory(error, data as ArrayList<*>?)
                8 -> fragment.onPatientListUpdated(error, data as ArrayList<*>?)
                else -> fragment.onUnformattedValue(error, data as String?)
            }
        }
    }
}

/** The failure as the screen shows it: a request error keeps its message and code. */
internal fun toErrorInfo(error: Any?): ErrorInfo? = when (error) {
    null -> null
    is ErrorInfo -> error
    is CodedError -> ErrorInfo(error.message, error.code)
    else -> ErrorInfo(error.toString(), 500)
}
