package app.validation2

import android.text.Editable
import android.widget.EditText

/**
 * Applies multiple validators on an edit field.
 *
 * If any individual validator fires then the entire state of this dataset is "not valid"
 * and all listeners will be notified as the edit field changes.
 */
class CompositeValidator(editText: EditText) :
    TextFieldValidator(editText, "") {
    var blocking: Boolean = false
    var errorMessage2: String? = null
    val validators = mutableListOf<TextFieldValidator>()

    /**
     * Unlike the base class, this does not check validationSuppressed, so every edit revalidates.
     */
    override fun afterTextChanged(s: Editable?) {
        validateAndNotify()
    }

    override fun isBlocking(): Boolean {
        return blocking
    }

    override fun getErrorMessage(): String? {
        // the base message, if set, is put in front of the message of the
        // last failing sub-validator
        val message = errorMessage
        if (message != null && message.isNotEmpty()) {
            return message + " " + errorMessage2
        }
        return errorMessage2
    }

    override fun isValid(): Boolean {
        var valid = true
        // Reset on each run, so a message or blocking flag never outlives the failure that set it.
        errorMessage2 = ""
        blocking = false
        for (validator in validators) {
            // Sub-validators whose fields are unchanged are skipped, so an untouched field reports
            // no error.
            if (validator.changed == true) {
                if (!validator.isValid()) {
                    valid = false
                    // When several sub-validators fail, the last one in list order supplies the
                    // message.
                    this.errorMessage2 = validator.getErrorMessage()
                    if (validator.isBlocking()) {
                        blocking = true
                    }
                }
            }
        }
        return valid
    }
}
