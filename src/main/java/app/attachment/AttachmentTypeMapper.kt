package app.attachment

import app.diary.model2.MediaType

/**
 * Turns the media codes that a diary filter holds into attachment kinds.
 */
object AttachmentTypeMapper {

    @JvmStatic
    fun toAttachmentType(value: Int): MediaType = MediaType.fromValue(value)
}
