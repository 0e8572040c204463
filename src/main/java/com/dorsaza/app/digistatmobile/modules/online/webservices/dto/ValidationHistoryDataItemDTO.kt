/*
 * Holds one validation history entry as mutable properties, each with a default, so the open class
 * can be built with no arguments and filled field by field.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto

/*
 * DTO for a single validation history item
 */
open class ValidationHistoryDataItemDTO {

    var dateTimeClinicalUTC: String = ""
    var headerID: Int = 0
    var parameterID: Int = 0
    var unitID: Int = 0
    var driverId: String = ""
    var rowVersion: Int = 0
    var bedID: Int = 0
    var dateInsertedInHistory: String = ""
    var userName: String = ""
    var userAbbreviation: String = ""
    var actualDeviceID: Int = 0
    var actualDeviceChannel: String = ""
    var value: String = ""
    var unit: String = ""
    var originalValue: String = ""
    var validationNote: String = ""
    var validationType: Int = 0
    var validationUser: String = ""
    var validationUserVersion: Int = 0
    var validationDateTime: String = ""
    var firstValidationDateTime: String = ""
    var attachedDocumentId: String = ""
    /**
     * Starts as true rather than false, so an entry whose flag is never set reads as an alarm.
     */
    var isAlarm: Boolean = true
    var deviceDriverId: Int = 0
    /**
     * Also starts as true, so an entry reads as devalidated until set otherwise.
     */
    var isDevalidated: Boolean = true
    var sourceType: Int = 0
    var patientId: Int = 0
    var rowID: Int = 0
}
