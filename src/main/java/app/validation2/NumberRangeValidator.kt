/*
 * Checks that the field's text, parsed by a NumberFormat, lies between an optional minimum and
 * maximum. Empty text passes, and a failure always blocks.
 */
package app.validation2

import android.widget.EditText
import java.text.NumberFormat
import java.util.Locale

/**
 * Validates values to ensure they are within a min and max value range.
 */
class NumberRangeValidator : TextFieldValidator {
    lateinit var format: NumberFormat
    var minimum: Number? = null
    var maximum: Number? = null

    override fun isBlocking(): Boolean {
        return true
    }

    constructor(format: NumberFormat) : super() {
        NumberFormat.getInstance(Locale.getDefault())
        this.format = format
    }

    constructor(editText: EditText, errorMessage: String) : super(editText, errorMessage)

    override fun isValid(): Boolean {
        val text = getText()
        // empty values are valid
        if (text.isEmpty()) {
            return true
        }
        // Parse the text and check min/max limits
        var num = Double.Companion.NaN

        try {
            // NumberFormat.parse reads from the start of the text and may stop early, so "12abc"
            // parses as 12; a null result or any exception in this block leaves NaN.
            val number = format.parse(text)
            if (number != null) {
                num = number.toDouble()
            } else {
                num = Double.Companion.NaN
            }
        } catch (e: Exception) {
            num = Double.Companion.NaN
        }

        val min: Number? = minimum
        if (min != null) {
            // Example: with minimum 1 and maximum 10, "12" passes this test and fails the next
            // one.
            if (num.isNaN() || num.compareTo(min.toDouble()) < 0) {
                return false
            }
        }
        val max: Number? = maximum
        if (max != null) {
            // NaN compares above every number here, so unparsable text fails whenever a maximum is
            // set and passes only when neither bound is set.
            if (num.compareTo(max.toDouble()) > 0) {
                return false
            }
        }
        return true
    }
}
