package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class DatasetConfigurationDTO
{
    var StandardId: String? = null
    var Reminder: Boolean? = null
    var Interval: Int? = null
    var Enabled: Boolean? = null
    var UserId: String? = null

    override fun toString(): String
    {
        // UserId is not printed. The other four fields print as Name:value, and unset ones print
        // as null.
        return  "StandardId:" + (if (StandardId != null)  StandardId else "null") + ",Reminder:" + (if (Reminder != null) Reminder else "null") + ",Interval:" + (if (Interval != null) Interval  else "null") + ",Enabled:" + (if (Enabled != null) Enabled else "null")
    }
}
