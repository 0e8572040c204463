package com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto

/**
 * Describes a media file tied to an item through ItemId. HasThumbnail can be null, which is not
 * the same as false.
 */
class DatasetItemMediaDTO
{
    var Id: String? = null
    var ItemId: String? = null
    var CreationDate: String? = null
    var FileName: String? = null
    var HasThumbnail: Boolean? = null

    // Fields that are not set print as the text null.
    override fun toString(): String
    {
        return "Id:" + (if (Id != null) Id else "null") + ",ItemId:" + (if (ItemId != null) ItemId else "null") + ",CreationDate:" + (if (CreationDate != null) CreationDate else "null") + ",FileName:" + (if (FileName != null) FileName else "null") + ",HasThumbnail:" + (if (HasThumbnail != null) HasThumbnail else "null")
    }
}
