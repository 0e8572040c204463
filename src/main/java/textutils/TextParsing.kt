package textutils

/**
 * The text of an XML element, or an empty string for an element without text.
 */
fun parseText(text: String?): String = text ?: ""
