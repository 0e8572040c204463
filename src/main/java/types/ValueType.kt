package types

/**
 * Where a dataset item's value comes from, as the server names it.
 */
enum class ValueType {
    UNKNOWN, DAS, SCORE, SQL;

    companion object {
        /** Maps a server name to its source, ignoring case; an unknown or null name gives UNKNOWN. */
        @JvmStatic
        fun fromString(value: String?): ValueType =
            entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: UNKNOWN
    }
}
