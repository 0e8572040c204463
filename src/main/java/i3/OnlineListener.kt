package i3

import app.common.Bed as TaskHandler
import app.diary.dataset.DatasetCollection
import app.error.ErrorInfo
import core.BedInfo

/**
 * Results of the online module: the online screen implements it, and hands each result on to its
 * fragments that implement it too; a fragment overrides only the results it shows.
 */
interface OnlineListener {
    fun onDomainRefresh() {}
    fun onPatientsLoaded(error: ErrorInfo?, items: ArrayList<*>?) {}
    fun onPageDataError(error: ErrorInfo?, pageId: String?) {}
    fun onPatientRefChanged(oldRef: Int, patientRef: String) {}
    fun onPatientDataLoaded(error: ErrorInfo?, data: ArrayList<*>?) {}
    fun onPatientDataError(error: ErrorInfo?, data: ArrayList<*>?) {}
    fun onPatientsDataError(error: ErrorInfo?, data: ArrayList<*>?) {}
    fun onWidgetsDataError(error: ErrorInfo?, widgets: ArrayList<*>?) {}
    fun onPatientsRefreshed(error: ErrorInfo?, items: ArrayList<*>?) {}
    fun onWidgetsLoaded(error: ErrorInfo?, collection: DatasetCollection?) {}
    fun onSettingsUpdated(error: ErrorInfo?, settings: TaskHandler?) {}
    fun onMyPatientModeChange() {}
    fun onBedInfoUpdate(bed: BedInfo?) {}
    fun onPatientEdited(strPatientID: String) {}
}
