/*
 * Holder for saving a dataset: ids, a user, a client identifier and a list of item values. Its
 * toString also calls toString on each item.
 */
package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class SavingDatasetDTO {
    var StandardId: String? = null
    var ActualId: String? = null
    var UserId: String? = null
    var ClientIdentifier: String? = null
    /**
     * Starts as the non-null text none, unlike the other properties, which start as null.
     */
    var UnsupportedTypes = "none"
    var Items: MutableList<SavingDatasetItemDTO>? = null

    override fun toString(): String {
        val str = StringBuilder()
        str.append("StandardId:$StandardId," +
                "ActualId:$ActualId," +
                "UserId:$UserId," +
                "ClientIdentifier:$ClientIdentifier," +
                "UnsupportedTypes:$UnsupportedTypes," +
                 "Items:[")
        // Each item is followed by a comma, so two items give "Items:[a,b,]". A null list and an
        // empty list both give "Items:[]".
        Items?.let {
            it.forEach {
                str.append(it.toString()).append(",")
            }
        }
        str.append("]")
        return str.toString()
    }
}
