package state

/**
 * The status of a diary note, with the code the diary web service gives it.
 */
enum class MediaTypeResolver(val value: Int) {
    UNKNOWN(0),
    DRAFT(1),
    NOT_VALIDATED(2),
    VALIDATED(3),
    DELETED(4);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): MediaTypeResolver = values().firstOrNull { it.value == value } ?: UNKNOWN
    }
}
