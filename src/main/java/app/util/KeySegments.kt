package app.util

import java.util.Locale

/**
 * The text as one segment of a key: trimmed, lower case, with each run of characters other than
 * letters and digits turned into a single underscore.
 */
fun String?.toKeySegment(): String {
    if (this == null) return ""
    return this.trim().lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{Nd}]+"), "_")
}
