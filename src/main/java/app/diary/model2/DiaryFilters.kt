/*
 * Holds the diary's filter and search settings for each patient, in two maps keyed by patientId.
 * getFilter and getSearch only read these maps. On a miss they return a new default object without
 * storing it, so a caller that wants its changes kept must put the object into filterByPatient or
 * searchByPatient itself. The companion holds the default filter types and diary statuses.
 */
package app.diary.model2

import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryFilterDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySearchDTO
import app.chart.data.ChartData
import state.MediaTypeResolver

/**
 * Diary filters for specific patients.
 */
class DiaryFilters {

    private val logTag = DiaryFilters::class.java.simpleName

    /**
     * Both maps are keyed by patient.patientId, so patients with equal keys share one filter and
     * search.
     */
    val filterByPatient = HashMap<String, DiaryFilterDTO>()
    val searchByPatient = HashMap<String, DiarySearchDTO>()


    /*==============================================================================================
     * UTILITY FUNCTIONS
     *============================================================================================*/

    fun getFilter(patient: ChartData) : DiaryFilterDTO{
        // On a hit the stored instance itself is returned, so the caller's edits to it change the
        // map's entry.
        return if (this.filterByPatient.containsKey(patient.patientId)) { // Already stored for this patient
            this.filterByPatient[patient.patientId]!!
        } else {
            // Each miss builds and initializes a new filter, so two calls for the same unknown
            // patient return different objects.
            val initFilterDTO = DiaryFilterDTO()
            initFilterDTO.initialize()
            initFilterDTO
        }
    }

    fun getSearch(patient: ChartData) : DiarySearchDTO{
        return if (this.searchByPatient.containsKey(patient.patientId)) { // Already stored for this patient
            this.searchByPatient[patient.patientId]!!
        } else {
            // Unlike getFilter, the new search object is returned as constructed, with no
            // initialize call.
            val clearTextDTO = DiarySearchDTO()
            clearTextDTO
        }
    }

    override fun toString(): String {
        return String.format("%s {filterDTO(map): %s, searchDTO(map): %s}",
        this.logTag, this.filterByPatient, this.searchByPatient)
    }

    /*==============================================================================================
     * STATIC
     *============================================================================================*/

    companion object {
        /* Default filters */
        val DEFAULT_FILTERS = arrayListOf(FilterType.SHOW_ALL, FilterType.RELEVANT, FilterType.STATUS, FilterType.MEDIA,
                                                FilterType.TAG, FilterType.AUTHOR, FilterType.CALENDAR)

        val DEFAULT_DIARY_STATUS = arrayListOf(
            MediaTypeResolver.DRAFT,
            MediaTypeResolver.NOT_VALIDATED,
            MediaTypeResolver.VALIDATED,
            MediaTypeResolver.DELETED)
    }
}
