package app.util

/**
 * Comparison of texts sent by the server with the names and keys the app holds.
 */
object StringUtils2 {

    /**
     * Whether both texts are equal, or both null; with [ignoreCase], letter case is not compared.
     */
    @JvmStatic
    fun matches(text: String?, other: String?, ignoreCase: Boolean): Boolean = text.equals(other, ignoreCase)

    @JvmStatic
    fun areEqual(text: String?, other: String?, ignoreCase: Boolean): Boolean = text.equals(other, ignoreCase)

    /** [text] with every [oldChar] replaced by [newChar]. */
    @JvmStatic
    fun replace(text: String, oldChar: Char, newChar: Char): String = text.replace(oldChar, newChar)

    /** Whether [length] characters of [text] from [offset] match [other] from [otherOffset]. */
    @JvmStatic
    fun regionMatches(text: String, offset: Int, ignoreCase: Boolean, other: String, otherOffset: Int, length: Int): Boolean =
        text.regionMatches(offset, other, otherOffset, length, ignoreCase)
}
