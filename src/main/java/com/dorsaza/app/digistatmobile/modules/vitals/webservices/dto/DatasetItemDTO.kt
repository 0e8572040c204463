package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class DatasetItemDTO
{
    var Id: String? = null
    var Name: String? = null
    var Label: String? = null
    var LabelTranslated: String? = null
    var Unit: String? = null
    var Type: String? = null
    // Value is a String whatever Type says, and no code here parses it or checks it against Min
    // and Max.
    var Value: String? = null
    var Description: String? = null
    var DescriptionTranslated: String? = null
    var Index: String? = null
    var Required: Boolean? = null
    var Min: Double? = null
    var Max: Double? = null
    var DefaultValueType: String? = null
    var ValidationKey: String? = null
    var DefaultValueDateTimeClinical: String? = null
    // Sub-items keep list order, and each one renders through its own toString.
    var SubItems: List<DatasetSubItemDTO>? = null
    var ConditionalItemId: String? = null
    var ConditionalSubItemId: String? = null
    var IsUsedForScore: Boolean? = null
    var OcrParameterId: Int? = null

    override fun toString(): String
    {
        // Min and Max are Doubles, so a bound of 5 prints as Min:5.0. SubItems appear under the
        // key Items, with a comma after each entry, so a single sub-item s gives Items:[s,] and a
        // null list gives Items:[]. OcrParameterId does not appear in the output.
        return   "Id" + ":" + (if (Id != null) Id else "null") + "," + "Name" + ":" + (if (Name != null) Name else "null") + "," + "Label" + ":" + (if (Label != null) Label else "null") + "," + "LabelTranslated" + ":" + (if (LabelTranslated != null) LabelTranslated else "null")  + "," + "Unit" + ":" + (if (Unit != null) Unit else "null") + "," + "Type" + ":" + (if (Type != null) Type else "null") + "," + "Value" + ":" + (if (Value != null) Value else "null") + "," + "Description" + ":" + (if (Description != null) Description else "null")+ "," + "DescriptionTranslated" + ":" + (if (DescriptionTranslated != null) DescriptionTranslated else "null") + "," + "Index" + ":" + (if (Index != null) Index else "null") + "," + "Required" + ":" + (if (Required != null) Required else "null") + "," + "Min" + ":" + (if (Min != null) Min else "null")  + "," + "Max" + ":" + (if (Max != null) Max else "null")  + "," + "DefaultValueType" + ":" + (if (DefaultValueType != null) DefaultValueType else "null") + "," + "VaildationKey" + ":" + (if (ValidationKey != null) ValidationKey else "null") + "," + "DateTimeClinicalUTC" + ":" + (if (ValidationKey != null) ValidationKey else "null") + "," + "Items" + ":[" + (SubItems?.joinToString("") { property -> property.toString() + "," } ?: "") + "]" +  "," + "ConditionalItemId" + ":" + (if (ConditionalItemId != null) ConditionalItemId else "null") + "," + "ConditionalSubItemId" + ":" + (if (ConditionalSubItemId != null) ConditionalSubItemId else "null") + "," + "IsUsedForScore" + ":" + (if (IsUsedForScore != null) IsUsedForScore else "null")
    }
}
