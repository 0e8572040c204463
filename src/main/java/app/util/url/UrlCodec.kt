package app.util.url

import N7.p_2
import app.concurrent.d_2
import w8.g

object UrlCodec {

    val EMPTY_CHARS = charArrayOf()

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
                p_2.s0(charsToEncode, codePoint.toChar()) ||
                (codePoint == '%'.code &&
                        (!componentMode || (checkEscapes && !isPercentEncodedAt(index, endIndex, input)))
                        ) ||
                (codePoint == '+'.code && plusIsSpace)) {
                // Found a character needing encoding — switch to building mode
                val result = g()

                // Copy already-processed characters
                result.M(beginIndex, index, input)

                var encoder: g? = null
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
                        result.N("+")
                    } else if (cp == '+'.code && plusIsSpace) {
                        // A literal plus is kept only in component mode
                        result.N(if (componentMode) "+" else "")
                    } else if (cp < 0x20 ||
                        cp == 0x7f ||
                        (cp >= 0x80 && !allowNonAscii) ||
                        p_2.s0(charsToEncode, cp.toChar()) ||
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
                            encoder = g()
                        }
                        encoder.O(cp)

                        while (!encoder.c()) {
                            val b = encoder.l()
                            result.H('%'.code)
                            result.H(EMPTY_CHARS[(b.toInt() and 0xff shr 4) and 0x0f].code)
                            result.H(EMPTY_CHARS[b.toInt() and 0x0f].code)
                        }
                    } else {
                        result.O(cp)
                    }

                    index += Character.charCount(cp)
                }
                return result.B()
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
                d_2.l(input[index + 1]) != -1 &&
                d_2.l(input[index + 2]) != -1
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
                val result = g()

                // Copy already-processed characters
                result.M(beginIndex, index, input)

                while (index < endIndex) {
                    val cp = input.codePointAt(index)

                    if (cp == '%'.code && index + 2 < endIndex) {
                        // Decode percent-encoded octet
                        val digit1 = d_2.l(input[index + 1])
                        val digit2 = d_2.l(input[index + 2])

                        if (digit1 != -1 && digit2 != -1) {
                            result.H((digit1 shl 4) + digit2)
                            index += 2
                            index += Character.charCount(cp)
                            continue
                        } else {
                            result.O(cp)
                            index += Character.charCount(cp)
                        }
                    } else if (cp == '+'.code && plusAsSpace) {
                        // In plus mode, plus signs are decoded as spaces
                        result.H(' '.code)
                        index++
                    } else {
                        result.O(cp)
                        index += Character.charCount(cp)
                    }
                }
                return result.B()
            }
            index++
        }
        // No decoding needed — return substring
        return input.substring(beginIndex, endIndex)
    }

}
