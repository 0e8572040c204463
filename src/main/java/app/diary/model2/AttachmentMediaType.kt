package app.diary.model2

/**
 * The kind of an attachment in a note's history, by the type code of the diary web service.
 */
enum class AttachmentMediaType(val value: Int) {
    UNKNOWN(0),
    PICTURE(1),
    AUDIO(2),
    FILE(3);

    companion object {
        @JvmStatic
        fun fromType(type: Int): AttachmentMediaType = values().firstOrNull { it.value == type } ?: UNKNOWN
    }
}
