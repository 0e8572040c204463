package app.validation2

import android.widget.EditText

/**
 * Validates that a field holds a value; blank text is invalid.
 */
class RequiredValidator(editText: EditText, errorMessage: String) : TextFieldValidator(editText, errorMessage) {

    override fun isBlocking(): Boolean {
        return true
    }

    override fun isValid(): Boolean {
        return getText().isNotBlank()
    }
}
