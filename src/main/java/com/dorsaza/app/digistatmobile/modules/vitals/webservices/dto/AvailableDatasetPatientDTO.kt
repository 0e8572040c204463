/*
 * Holds one dataset's per-patient availability and settings as mutable nullable properties that
 * all start as null, and turns them into a single line of text through toString; no code here
 * validates or fills any field.
 */
package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class AvailableDatasetPatientDTO
{
    var PatientId: Int? = null
    var StandardId: String? = null
    var Name: String? = null
    var NameTranslated: String? = null
    var Timing: String? = null
    var Interval: Int? = null
    var Reminder: Boolean? = null
    var IsEnabled: Boolean? = null
    var IsEnabledByDefault: Boolean? = null
    var IsPublished: Boolean? = null
    var HelpLink: String? = null
    var Type: String? = null

    override fun toString(): String
    {
        // Prints every property in declaration order as Name:value, joined by commas with no
        // spaces or braces, and an unset property prints the word null, so Interval 15 with
        // Reminder unset gives ,Interval:15,Reminder:null.
        return "PatientId:" + (if (PatientId != null) PatientId else "null") + ",StandardId:" + (if (StandardId != null) StandardId else "null") + ",Name:" + (if (Name != null) Name else "null") + ",NameTranslated:" + (if (NameTranslated != null) NameTranslated else "null") + ",Timing:" + (if (Timing != null)  Timing else "null") + ",Interval:" + (if (Interval != null)  Interval else "null") + ",Reminder:" + (if (Reminder != null)  Reminder else "null") + ",IsEnabled:" + (if (IsEnabled != null)  IsEnabled else "null")+ ",IsEnabledByDefault:" + (if (IsEnabledByDefault != null) IsEnabledByDefault else "null") + ",IsPublished:" + (if (IsPublished != null) IsPublished else "null") + ",HelpLink:" + (if (HelpLink != null) HelpLink else "null") + ",Type:" + (if (Type != null ) Type else "null")
    }
}
