package app.indications.events

import app.alarm.AlarmListItem
import app.error.ServerError
import core.BedInfo

/**
 * Events of the indications module that the activity passes on to its visible fragments.
 */
interface IndicationEventListener {

    fun onIndicationsLoaded(indications: ArrayList<AlarmListItem>, error: ServerError?)

    fun onDomainRefresh()

    fun onReset() {
    }

    fun onPatientChanged(uniqueId: String)

    fun onPatientUpdated(patient: BedInfo)
}
