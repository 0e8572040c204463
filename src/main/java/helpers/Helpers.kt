package helpers

import android.content.Context
import java.io.File

/**
 * Helpers for multipart headers and storage paths.
 */
object Helpers {
    /** Appends [key] in double quotes, escaping line breaks and quotes as a form-data header needs. */
    @JvmStatic
    fun appendQuotedString(builder: StringBuilder, key: String) {
        builder.append('"')
        for (ch in key) {
            when (ch) {
                '\n' -> builder.append("%0A")
                '\r' -> builder.append("%0D")
                '"' -> builder.append("%22")
                else -> builder.append(ch)
            }
        }
        builder.append('"')
    }

    /** The absolute path of the folder [name] in the app's storage; an absolute [name] stays. */
    @JvmStatic
    fun resolvePath(context: Context, name: String): String {
        if (name.startsWith("/")) return name
        val root = context.getExternalFilesDir(null) ?: context.filesDir
        return File(root, name).absolutePath
    }
}
