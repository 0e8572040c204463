/*
 * Nullable holder for one saved item: its id, the value and a validation key.
 */
package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class SavingDatasetItemDTO {
    var Id: String? = null
    var Value: String? = null
    var ValidationKey: String? = null

    override fun toString(): String {
        return "Id:$Id,Value:$Value,ValidationKey:$ValidationKey"
    }

}
