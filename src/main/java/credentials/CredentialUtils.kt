package credentials

import android.util.Base64

/**
 * Reads the user name and password of the web modules' account, which the server sends Base64
 * encoded.
 */
object CredentialUtils {

    /** The UTF-8 text that [value] holds in Base64. */
    @JvmStatic
    fun decode(value: String): String = String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
}
