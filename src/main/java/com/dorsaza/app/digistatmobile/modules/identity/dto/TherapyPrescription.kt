/*
 * Mutable holder for one prescription: ID, name, route, form and dose.
 */
package com.dorsaza.app.digistatmobile.modules.identity.dto

class TherapyPrescription {
    var ID : Int? = null
    var Name: String? = null
    var Route: String? = null
    var Form: String? = null
    var Dose: String? = null
}
