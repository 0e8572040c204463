package files

import java.io.File

/**
 * Checks on local files before they are opened.
 */
object ValidationUtils {
    /** True when path names a file present on the device; a null or empty path gives false. */
    @JvmStatic
    fun fileExists(path: String?): Boolean = !path.isNullOrEmpty() && File(path).isFile
}
