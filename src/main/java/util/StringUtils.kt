package util

import android.util.Base64
import org.json.JSONObject

/**
 * Reads the values of system options that the server sends encoded.
 */
object StringUtils {

    /** The JSON object whose UTF-8 text [value] holds in Base64. */
    @JvmStatic
    fun decodeBase64(value: String?): JSONObject =
        JSONObject(String(Base64.decode(value ?: "", Base64.DEFAULT), Charsets.UTF_8))
}
