/*
 * Summary of one recorded dataset: ids, clinical time, items, flags, the users who created, edited
 * or deleted it, and score fields. Every property is nullable. toString combines its own fields
 * with the strings of the nested objects.
 */
package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class ShortActualDatasetDTO {
    var ActualId: String? = null
    var StandardId: String? = null
    var DateTimeClinicalUTC: String? = null
    var PatientId: String? = null
    var Name: String? = null
    var NameTranslated: String? = null
    var Type: String? = null
    var Items: List<ShortDatasetItemDTO>? = null
    var IsDeleted: Boolean? = null
    var IsLocked: Boolean? = null
    var CreatedBy: UserInfoDTO? = null
    var EditedBy: UserInfoDTO? = null
    var DeletedBy: UserInfoDTO? = null
    var DeletionReason: String? = null
    var ScoreResult: Double? = null
    var ScoreDescription: String? = null
    var ScoreColorCode: String? = null

    override fun toString(): String {
        val str = StringBuilder()
        // Fields print in a different order from the declarations, with IsDeleted and IsLocked
        // placed before PatientId.
        str.append(
            "ActualId:$ActualId," +
                    "StandardId:$StandardId," +
                    "DateTimeClinicalUTC:$DateTimeClinicalUTC," +
                    "IsDeleted:$IsDeleted," +
                    "IsLocked:$IsLocked," +
                    "PatientId:$PatientId," +
                    "Name:$Name," +
                    "NameTranslated:$NameTranslated," +
                    "Type:$Type," +
                    "Items:["
        )
        // A comma follows every item, so one item gives "Items:[x,]". A null list and an empty
        // list both give "Items:[]".
        Items?.let {
            for (item in it){
                str.append(item.toString()).append(",")
            }
        }

        // Each user object is wrapped in braces around its own toString. An unset user prints as
        // {null}.
        str.append("],CreatedBy:{${CreatedBy}},EditedBy:{${EditedBy}},DeletedBy:{${DeletedBy}},DeletionReason:$DeletionReason,ScoreResult:$ScoreResult,ScoreDescription:$ScoreDescription,ScoreColorCode:$ScoreColorCode")
        return str.toString()
    }
}
