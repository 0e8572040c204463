/*
 * Holds one dataset item as nullable strings: its id, index, labels with translated variants,
 * unit, type and description, its value, its selected sub-item's id, value, labels and colour
 * code, and the ids of a conditional item and sub-item. toString joins these as name:value pairs
 * separated by commas, with null for unset fields.
 */
package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class ShortDatasetItemDTO {

    var Id: String? = null
    var Index: String? = null
    var Label: String? = null
    var LabelTranslated: String? = null
    var Unit: String? = null
    var Type: String? = null
    var Description: String? = null
    var DescriptionTranslated: String? = null

    /**
     * Value and the SelectedSubItem fields are independent strings, so nothing here keeps the
     * selected id, value, label and colour code consistent with one another.
     */
    var Value: String? = null
    var SelectedSubItemId: String? = null
    var SelectedSubItemValue: String? = null
    var SelectedSubItemLabel: String? = null
    var SelectedSubItemLabelTranslated: String? = null
    var SelectedSubItemColorCode: String? = null
    var ConditionalItemId: String? = null
    var ConditionalSubItemId: String? = null

    /**
     * Value is the only field left out of the output. The rest follow declaration order, for
     * example Id:7,Index:null,Label:...
     */
    override fun toString(): String {
        return "Id:" + (Id ?: "null") +
                ",Index:" + (Index ?: "null") +
                ",Label:" + (Label ?: "null") +
                ",LabelTranslated:" + (LabelTranslated ?: "null") +
                ",Unit:" + (Unit ?: "null") +
                ",Type:" + (Type ?: "null") +
                ",Description:" + (Description ?: "null") +
                ",DescriptionTranslated:" + (DescriptionTranslated ?: "null") +
                ",SelectedSubItemId:" + (SelectedSubItemId ?: "null") +
                ",SelectedSubItemValue:" + (SelectedSubItemValue ?: "null") +
                ",SelectedSubItemLabel:" + (SelectedSubItemLabel ?: "null") +
                ",SelectedSubItemLabelTranslated:" + (SelectedSubItemLabelTranslated ?: "null") +
                ",SelectedSubItemColorCode:" + (SelectedSubItemColorCode ?: "null") +
                ",ConditionalItemId:" + (ConditionalItemId ?: "null") +
                ",ConditionalSubItemId:" + (ConditionalSubItemId ?: "null")
    }
}
