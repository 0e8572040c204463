package state

/**
 * Whether a diary note has been marked relevant.
 */
enum class RelevanceLevel(val value: Int) {
    UNKNOWN(-1),
    NOT_RELEVANT(0),
    RELEVANT(1);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): RelevanceLevel = values().firstOrNull { it.value == value } ?: UNKNOWN
    }
}
