package app.util.url

import okhttp3.internal.parseHexDigit
import okio.Buffer

object UrlCodec {

    val HEX_DIGITS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')

    /**
     * Percent-encode a string with the given encoding rules and character set.
     *
     * @param input the string to encode
     * @param beginIndex starting character index in [input]
     * @param charsToEncode characters that must be encoded
     * @param endIndex ending character index (exclusive) in [input]
     * @param componentMode when `true`, the input counts as already encoded: '%' may pass through
     *   and tab, line feed, form feed and carriage return are dropped
     * @param checkEscapes when `true`, treat only valid percent-escapes as literal
     * @param plusIsSpace when `true`, a literal '+' is not passed through unchanged
     * @param allowNonAscii when `true`, allow characters outside ASCII to pass through
     * @return percent-encoded string
     */
    fun percentEncode(
        input: String, beginIndex: Int = 0, charsToEncode: String, endIndex: Int = input.length,
        componentMode: Boolean = false, checkEscapes: Boolean = false,
        plusIsSpace: Boolean = false, allowNonAscii: Boolean = false  ): String {

        var index = beginIndex
        while (index < endIndex) {
            val codePoint = input.codePointAt(index)
            // Check if this code point needs encoding
            if (codePoint < 0x20 ||
                codePoint == 0x7f ||
                (codePoint >= 0x80 && !allowNonAscii) ||
                charsToEncode.contains(codePoint.toChar()) ||
                (codePoint == '%'.code &&
                        (!componentMode || (checkEscapes && !isPercentEncodedAt(index, endIndex, input)))
                        ) ||
                (codePoint == '+'.code && plusIsSpace)) {
                // Found a character needing encoding — switch to building mode
                val result = Buffer()

                // Copy already-processed characters
                result.writeUtf8(input, beginIndex, index)

                var encoder: Buffer? = null
                while (index < endIndex) {
                    val cp = input.codePointAt(index)

                    // In component mode, skip whitespace controls
                    if (componentMode &&
                        (cp == '\t'.code || cp == '\n'.code || cp == 0x0c || cp == '\r'.code)) {
                        index += Character.charCount(cp)
                        continue
                    }

                    if (cp == ' '.code && charsToEncode === " !\"#\$&'()+,/:;<=>?@[\\]^`{|}~") {
                        // The form encode set writes a space as '+'
                        result.writeUtf8("+")
                    } else if (cp == '+'.code && plusIsSpace) {
                        // A literal plus is kept in component mode and percent-escaped otherwise
                        result.writeUtf8(if (componentMode) "+" else "%2B")
                    } else if (cp < 0x20 ||
                        cp == 0x7f ||
                        (cp >= 0x80 && !allowNonAscii) ||
                        charsToEncode.contains(cp.toChar()) ||
                        (cp == '%'.code &&
                                (!componentMode || (checkEscapes && !isPercentEncodedAt(
                                    index,
                                    endIndex,
                                    input
                                )))
                                )
                    ) {
                        // This character needs encoding
                        if (encoder == null) {
                            encoder = Buffer()
                        }
                        encoder.writeUtf8CodePoint(cp)

                        while (!encoder.exhausted()) {
                            val b = encoder.readByte()
                            result.writeByte('%'.code)
                            result.writeByte(HEX_DIGITS[(b.toInt() and 0xff shr 4) and 0x0f].code)
                            result.writeByte(HEX_DIGITS[b.toInt() and 0x0f].code)
                        }
                    } else {
                        result.writeUtf8CodePoint(cp)
                    }

                    index += Character.charCount(cp)
                }
                return result.readUtf8()
            }

            index += Character.charCount(codePoint)
        }

        return input.substring(beginIndex, endIndex)
    }

    /**
     * Returns `true` if [input] contains a valid percent-encoded octet at [index], `false` otherwise.
     *
     * Valid format requires:
     * - `%` at position [index]
     * - At least 2 characters after [index] before [limitIndex]
     * - Two valid hexadecimal digits following the `%`
     *
     */
    fun isPercentEncodedAt(index: Int, limitIndex: Int, input: String): Boolean {
        return index + 2 < limitIndex &&
                input[index] == '%' &&
                input[index + 1].parseHexDigit() != -1 &&
                input[index + 2].parseHexDigit() != -1
    }


    /**
     * Decode a percent-encoded string.
     *
     * @param input the string to decode
     * @param beginIndex starting character index (inclusive)
     * @param endIndex ending character index (exclusive)
     * @param plusAsSpace when `true`, decode '+' as a space
     * @return decoded string
     */
    fun percentDecode(
        input: String, beginIndex: Int = 0, endIndex: Int = input.length, plusAsSpace: Boolean = false
    ): String {

        var index = beginIndex
        while (index < endIndex) {
            val ch = input[index]

            // Check if this character needs decoding
            if (ch == '%' || (ch == '+' && plusAsSpace)) {
                // Found a character needing decoding — switch to building mode
                val result = Buffer()

                // Copy already-processed characters
                result.writeUtf8(input, beginIndex, index)

                while (index < endIndex) {
                    val cp = input.codePointAt(index)

                    if (cp == '%'.code && index + 2 < endIndex) {
                        // Decode percent-encoded octet
                        val digit1 = input[index + 1].parseHexDigit()
                        val digit2 = input[index + 2].parseHexDigit()

                        if (digit1 != -1 && digit2 != -1) {
                            result.writeByte((digit1 shl 4) + digit2)
                            index += 2
                            index += Character.charCount(cp)
                            continue
                        } else {
                            result.writeUtf8CodePoint(cp)
                            index += Character.charCount(cp)
                        }
                    } else if (cp == '+'.code && plusAsSpace) {
                        // In plus mode, plus signs are decoded as spaces
                        result.writeByte(' '.code)
                        index++
                    } else {
                        result.writeUtf8CodePoint(cp)
                        index += Character.charCount(cp)
                    }
                }
                return result.readUtf8()
            }
            index++
        }
        // No decoding needed — return substring
        return input.substring(beginIndex, endIndex)
    }

}
