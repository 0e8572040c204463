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
}
