/*
 * Function object returning an iterator over an AvailableDatasetPatientDTO array, typed by that
 * element class.
 */
package app.iterator

import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.AvailableDatasetPatientDTO

object PatientArrayIteratorRef : (Array<AvailableDatasetPatientDTO>) -> Iterator<AvailableDatasetPatientDTO> {
    override fun invoke(p1: Array<AvailableDatasetPatientDTO>) = p1.iterator() }
