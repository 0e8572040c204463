package common

import okio.BufferedSink

/**
 * Writes text as JSON string literals.
 */
object JsonWriterSupport {

    /**
     * Writes [value] to [sink] in double quotes, escaping quotes, backslashes, control characters
     * and the two line separators that JavaScript reads as line ends.
     */
    @JvmStatic
    fun writeQuoted(sink: BufferedSink, value: String) {
        sink.writeByte('"'.code)
        var last = 0
        for (index in value.indices) {
            val c = value[index]
            val escaped = when {
                c == '"' -> "\\\""
                c == '\\' -> "\\\\"
                c == '\n' -> "\\n"
                c == '\r' -> "\\r"
                c == '\t' -> "\\t"
                c == '\b' -> "\\b"
                c == '\u000c' -> "\\f"
                c < ' ' || c == '\u2028' || c == '\u2029' -> String.format("\\u%04x", c.code)
                else -> null
            } ?: continue
            if (last < index) {
                sink.writeUtf8(value, last, index)
            }
            sink.writeUtf8(escaped)
            last = index + 1
        }
        if (last < value.length) {
            sink.writeUtf8(value, last, value.length)
        }
        sink.writeByte('"'.code)
    }
}
