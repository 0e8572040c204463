package types

/**
 * Kind of a dataset, as the server names it: a plain set of values or a score computed from them.
 */
enum class DatasetType {
    UNKNOWN, SIMPLE, SCORE;

    companion object {
        /** Maps a server name ("Simple", "Score") to its kind, ignoring case; any other name gives UNKNOWN. */
        @JvmStatic
        fun fromString(value: String?): DatasetType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: UNKNOWN
    }
}
