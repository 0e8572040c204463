/*
 * Nullable holder for one selectable sub-item of a dataset, with its label and an optional colour
 * code.
 */
package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class DatasetSubItemDTO {
    var Code: String? = null
    var Index: String? = null
    var Checked: Boolean? = null
    var Id: String? = null
    var Label: String? = null
    var LabelTranslated: String? = null
    var Value: String? = null
    var ColorCode: String? = null

    override fun toString(): String {
        // Writes every property as a Name:value pair, and an unset property prints as null.
        return "Code:$Code,Index:$Index,Checked:$Checked,Id:$Id,Label:$Label,LabelTanslated:$LabelTranslated,Value:$Value,ColorCode:$ColorCode"
    }


}
