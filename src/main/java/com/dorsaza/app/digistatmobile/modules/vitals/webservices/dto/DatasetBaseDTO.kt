package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

class DatasetBaseDTO
{
    var ActualId: String? = null
    var DateTimeClinicalUTC : String? = null
    var PatientId: Int? = null
    var IsDeleted: Boolean? = null
    var IsLocked: Boolean? = null
    var StandardId: String? = null
    var EnrollId: String? = null
    var Name: String? = null
    var NameTranslated: String? = null
    var Type: String? = null
    var OcrDeviceId: Int? = null
    // In toString, a null list and an empty list both print as Items:[], and items keep their list
    // order.
    var Items: List<DatasetItemDTO>? = null
    var CreatedBy: UserInfoDTO? = null
    var DeletedBy: UserInfoDTO? = null
    var IsPaged: Boolean? = null
    var IsPublished: Boolean? = null
    var ScoreResult: Double? = null
    var ScoreDescription: String? = null
    var ScoreColorCode: String? = null
    var HelpLink: String? = null

     override fun toString(): String
    {
        // Items are joined with an empty separator, but each one is followed by a comma, so two
        // items a and b give Items:[a,b,] with a trailing comma. CreatedBy and DeletedBy use
        // Kotlin's nullable toString, so an unset user prints {null} instead of throwing.
        // ScoreResult is a Double, so a score of 7 prints as ScoreResult:7.0.
        return  "ActualId:" + (if (ActualId != null) ActualId else "null") + ",DateTimeClinicalUTC:" + (if (DateTimeClinicalUTC != null) DateTimeClinicalUTC else "null") + ",PatientId:" + (if (PatientId != null) PatientId else "null") + ",IsDeleted:" + (if (IsDeleted != null) IsDeleted else "null") + ",IsLocked:" + (if (IsLocked != null) IsLocked  else "null") + ",StandardId:" + ( if (StandardId != null)  StandardId  else "null") + ",EnrollId:" + (if (EnrollId != null) EnrollId else "null") + ",Name:" + (if (Name != null) Name else "null") + ",NameTranslated:" + (if (NameTranslated != null) NameTranslated else "null") + ",Type:" + (if (Type != null) Type else "null") + ",OcrDevice:" +  (if (Type != null) Type else "null") + "," + "Items" + ":[" + (Items?.joinToString("") { property -> property.toString() + "," } ?: "") + "]" + "," + "CreatedBy" + ":{" + CreatedBy.toString() + "}"  + "," + "DeletedBy" + ":{" + DeletedBy.toString() + "}" + ",IsPaged:" + (if (IsPaged != null) IsPaged else "null") + ",IsPublished:" + (if (IsPublished != null) IsPublished else "null") +  ",ScoreResult:" + (if (ScoreResult != null) ScoreResult else "null") + ",ScoreDescription:" + (if (ScoreDescription != null) ScoreDescription else "null") + ",ScoreColorCode:" + (if (ScoreColorCode != null) ScoreColorCode else "null") + ",HelpLink:" + (if (HelpLink != null) HelpLink else "null")
    }
}
