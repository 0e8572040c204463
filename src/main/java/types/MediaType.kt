package types

/**
 * Kind of a dataset item, as the server names it; the order picks each item's row.
 */
enum class MediaType {
    UNKNOWN, TEXT, LABEL, NUMERIC, NUMERIC_LIST, IMAGE, MEMO, OCR_IMAGE, AUDIO, LIST, DATETIME, DATE, BOOLEAN;

    companion object {
        const val TAG = "MediaType"

        /** Maps a server name to its kind, ignoring case; an unknown or null name gives UNKNOWN. */
        @JvmStatic
        fun fromString(value: String?): MediaType =
            entries.firstOrNull { it.name.equals(value?.replace(' ', '_'), ignoreCase = true) } ?: UNKNOWN
    }
}
