/*
 * Request holder for deleting a stored dataset by its actual id, with a reason.
 */
package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class DeletingDatasetDTO {
    /**
     * ActualId, UserId and Reason start as empty, non-null strings, so toString prints nothing
     * after their colons. ClientIdentifier starts as null and prints null.
     */
    var ActualId = ""
    var UserId = ""
    var ClientIdentifier: String? = null
    var Reason = ""

    override fun toString(): String {
        return "ActualId:$ActualId," +
                "UserId:$UserId," +
                "ClientIdentifier:$ClientIdentifier," +
                "Reason:$Reason"
    }
}
