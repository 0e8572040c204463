/*
 * Nullable holder pairing an item id and validation key with a default value and its clinical
 * date-time.
 */
package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class DatedDefaultValueItemDTO {
    var Type:String? = null
    var ItemId:String? = null
    var ItemValidationKey:String? = null
    var Value:String? = null

    /**
     * The clinical date-time stays a plain string, and its format is not checked here.
     */
    var DateTimeClinical: String? = null

    override fun toString(): String {
        return "Type:$Type," +
                "ItemId:$ItemId," +
                "ItemValidationKey:$ItemValidationKey," +
                "Value:$Value," +
                "DateTimeClinical:$DateTimeClinical"
    }

}
