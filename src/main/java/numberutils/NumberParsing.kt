package numberutils

/**
 * Reads a number sent by the server as text, with '.' or ',' as decimal separator; text that is
 * no number gives null.
 */
fun parseNumber(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()
