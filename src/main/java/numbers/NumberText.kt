package numbers

/**
 * Parses a typed decimal, taking a comma as the decimal separator too.
 */
fun String.parseDouble(): Double = this.trim().replace(',', '.').toDouble()

/**
 * The value with a dot as its decimal separator, or null for null.
 */
fun String?.normalizeValue(): String? = this?.trim()?.replace(',', '.')
