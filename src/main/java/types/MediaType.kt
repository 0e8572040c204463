package types

/**
 * Kind of a dataset item, as the server names it; the order picks each item's row.
 */
enum class MediaType {
    UNKNOWN, NUMERIC, TEXT, BOOLEAN, NUMERIC_LIST, IMAGE, AUDIO, OCR_IMAGE, INTEGER, LIST, DATETIME, DATE, LABEL;

    companion object {
        const val TAG = "MediaType"

        /** Maps a server name to its kind, ignoring case; an unknown or null name gives UNKNOWN. */
        @JvmStatic
        fun fromString(value: String?): MediaType =
            entries.firstOrNull { it.name.equals(value?.replace(' ', '_'), ignoreCase = true) } ?: UNKNOWN
    }
}
