package app.diary.model2

/**
 * The kind of a diary note attachment, with the type code the diary web service gives it.
 */
enum class MediaType(val value: Int) {
    UNKNOWN(0),
    PICTURE(1),
    AUDIO(2),
    FILE(3);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): MediaType = values().firstOrNull { it.value == value } ?: UNKNOWN

        @JvmStatic
        fun fromType(type: Int): MediaType = fromValue(type)
    }
}
