/*
 * Carries one microbiology detail record for a patient with its nested specimen; toString writes
 * "null" for each unset field.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

class PatientMicroDetailsDTO {

    var id: String? = null
    var patientID: Int? = null
    var specimen: MicroSpecimenDTO? = null

    override fun toString(): String {
        return "id:" + (id ?: "null")+
                ",patientID:" + (patientID?.toString() ?: "null")+
                ",specimen:" + (specimen?.toString() ?: "null")
    }
}
