package app.patients

import app.config.ResultHolder
import core.DomainItem

/**
 * Sorts the patient rows of a bed list into the groups the patient list shows: assigned to me,
 * unassigned and disconnected, by the rules of [DomainItem]'s filters.
 */
class PatientGroups(val kind: Int) {

    fun hasAssignedToMe(rows: ArrayList<ResultHolder>): Boolean = rows.any { inGroup(it) { DomainItem.filterAssignedToMe(it, null) } }

    fun hasUnassigned(rows: ArrayList<ResultHolder>): Boolean = rows.any { inGroup(it) { DomainItem.filterUnassigned(it, null) } }

    fun hasDisconnected(rows: ArrayList<ResultHolder>): Boolean = rows.any { inGroup(it) { DomainItem.filterDisconnected(it, null) } }

    /** Appends to [result] the rows whose bed is assigned to me, in list order. */
    fun filterAssignedToMe(rows: ArrayList<ResultHolder>, result: ArrayList<ResultHolder>) {
        rows.filterTo(result) { inGroup(it) { DomainItem.filterAssignedToMe(it, null) } }
    }

    /** Appends to [result] the rows whose bed is unassigned, in list order. */
    fun filterUnassigned(rows: ArrayList<ResultHolder>, result: ArrayList<ResultHolder>) {
        rows.filterTo(result) { inGroup(it) { DomainItem.filterUnassigned(it, null) } }
    }

    /** Appends to [result] the rows whose bed is disconnected, in list order. */
    fun filterDisconnected(rows: ArrayList<ResultHolder>, result: ArrayList<ResultHolder>) {
        rows.filterTo(result) { inGroup(it) { DomainItem.filterDisconnected(it, null) } }
    }

    private fun inGroup(row: ResultHolder, filter: (ArrayList<Any?>) -> List<*>): Boolean {
        val item = row.item ?: return false
        return filter(arrayListOf<Any?>(item)).isNotEmpty()
    }
}
