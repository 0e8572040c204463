package app.text

/**
 * Plain searches in character sequences, for code that scans text by position.
 */
object StringUtils {
    @JvmStatic
    fun indexOfAny(text: CharSequence, chars: CharArray, start: Int, ignoreCase: Boolean): Int =
        text.indexOfAny(chars, start, ignoreCase)

    @JvmStatic
    fun indexOf(text: CharSequence, value: String, start: Int): Int = text.indexOf(value, start)

    @JvmStatic
    fun regionMatchesChars(
        text: CharSequence, offset: Int, other: CharSequence, otherOffset: Int, length: Int, ignoreCase: Boolean
    ): Boolean {
        if (offset < 0 || otherOffset < 0 || offset > text.length - length || otherOffset > other.length - length) {
            return false
        }
        for (i in 0 until length) {
            if (!text[offset + i].equals(other[otherOffset + i], ignoreCase)) return false
        }
        return true
    }
}
