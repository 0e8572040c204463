/*
 * Mutable holder for one dataset's settings as applied to one patient. Every property is nullable
 * and starts as null, so a caller must check each one before use. toString is the only behaviour,
 * and it does not change state.
 */
package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class DatasetPatientDTO {
    var EnrollId: String? = null
    var PatientId: Int? = null
    var StandardId: String? = null
    var Name: String? = null
    var NameTranslated: String? = null
    var Timing: String? = null
    var Interval: Int? = null
    var Reminder: Boolean? = null
    var IsEnabled: Boolean? = null
    var IsEnabledByDefault: Boolean? = null
    var Type: String? = null
    var EntriesCount: Int? = null
    /**
     * LastEntryUTC and ExpirationTime are kept as raw strings; nothing here parses or checks their
     * format.
     */
    var LastEntryUTC: String? = null
    var IsPaged: Boolean? = null
    var ExpirationTime: String? = null
    var IsExpired: Boolean? = null
    var IsPublished: Boolean? = null
    var HelpLink: String? = null
    var IsEnabledForProcess: Boolean? = null

    override fun toString(): String {
        // Builds one line of Name:value pairs joined by commas, with no trailing comma. An unset
        // property prints as null, so a fresh instance begins "EnrollId:null,PatientId:null,".
        return "EnrollId:$EnrollId," +
                "PatientId:$PatientId," +
                "StandardId:$StandardId," +
                "Name:$Name," +
                "NameTranslated:$NameTranslated," +
                "Timing:$Timing," +
                "Interval:$Interval," +
                "Reminder:$Reminder," +
                "IsEnabled:$IsEnabled," +
                "IsEnabledByDefault:$IsEnabledByDefault," +
                "Type:$Type," +
                "EntriesCount:$EntriesCount," +
                "LastEntryUTC:$LastEntryUTC," +
                "IsPaged:$IsPaged," +
                "ExpirationTime:$ExpirationTime," +
                "IsExpired:$IsExpired," +
                "IsPublished:$IsPublished," +
                "HelpLink:$HelpLink," +
                "IsEnabledForProcess:$IsEnabledForProcess"
    }


}
