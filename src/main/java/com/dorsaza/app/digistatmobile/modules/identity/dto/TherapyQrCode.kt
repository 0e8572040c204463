/*
 * Links a patient ID and a transition ID to one optional prescription.
 */
package com.dorsaza.app.digistatmobile.modules.identity.dto

class TherapyQrCode {
    var PatientID : Int? = null
    var TransitionID: Int? = null
    var Prescription: TherapyPrescription? = null
}
