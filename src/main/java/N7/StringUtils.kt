package N7

/**
 * Text helpers for labels.
 */
object StringUtils {

    private const val MAX_LENGTH = 24

    /**
     * Shortens [text] for a label by cutting its middle, keeping the end (a file extension, say);
     * an empty text gives [fallback].
     */
    @JvmStatic
    fun ellipsize(text: String?, fallback: String): String {
        val value = if (text.isNullOrEmpty()) fallback else text
        if (value.length <= MAX_LENGTH) return value
        val tail = MAX_LENGTH / 3
        return value.substring(0, MAX_LENGTH - tail - 1) + "…" + value.substring(value.length - tail)
    }
}
