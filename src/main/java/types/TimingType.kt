package types

/**
 * How a dataset's schedule is timed, as the server names it.
 */
enum class TimingType {
    UNKNOWN, FREE, VARIABLE, ONCE;

    companion object {
        /** Maps a server name to its timing, ignoring case; an unknown or null name gives UNKNOWN. */
        @JvmStatic
        fun fromString(value: String?): TimingType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: UNKNOWN
    }
}
