package app.validation2

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.View.OnFocusChangeListener
import android.widget.EditText
import androidx.savedstate.SavedStateHelpers
import java.util.Locale

/**
 * Base class for all validator classes; extends TextWatcher so that
 * TextFieldValidator objects can be attached directly to an EditText widget.
 *
 * Subclasses must implement the isValid() method - an empty text value should return true
 */
abstract class TextFieldValidator() : TextWatcher {
    /**
     * Set only by attach(). Reading it before attach throws, and getText() turns that into an
     * empty string.
     */
    lateinit var editText: EditText
    /**
     * True once the user has typed, or when the field already held text at attach.
     * CompositeValidator skips sub-validators that are still false.
     */
    var changed = false
    @JvmField
    var errorMessage: String? = null
    val listeners = mutableListOf<DatasetListener>()
    abstract fun isValid(): Boolean
    abstract fun isBlocking(): Boolean
    open fun getErrorMessage(): String? {
        return errorMessage
    }

    var validationSuppressed = false

    constructor(editText: EditText, errorMessage: String) : this() {
        attach(editText, errorMessage)
    }

    fun attach(editText: EditText, errorMessage: String) {
        this.editText = editText
        this.errorMessage = errorMessage
        this.editText.addTextChangedListener(this)
        // Setting onFocusChangeListener replaces any earlier one, so on a field with several
        // validators only the last one attached validates on focus loss.
        this.editText.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                validateAndNotify()
            }
        }

        // Set up a global layout listener that refreshes the field when the
        // keyboard is shown or hidden while an error is displayed
        val view: View = this.editText
        view.viewTreeObserver.addOnGlobalLayoutListener(ErrorLayoutListener(this))
        // Prefilled text counts as a change, so it is validated like typed text.
        if (getText().isNotEmpty()) {
            changed = true
        }
    }

    var errorShown: Boolean = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        changed = true
    }

    override fun afterTextChanged(s: Editable?) {
        if (!validationSuppressed) {
            validateAndNotify()
        }
    }

    fun getText(): String {
        return try {
            editText.text.toString()
        } catch (e: Exception) {
            SavedStateHelpers.logWarn("getValue: ERR! %s", 1, "g", arrayOf<Any?>(e.message))
            ""
        }
    }

    /**
     * isValid() runs once per call, and every listener then gets exactly one of onValid or
     * onInvalid.
     */
    fun validateAndNotify() {
        val valid = isValid()
        SavedStateHelpers.logInfoLocalized(
            arrayOf<Any?>(valid, listeners.size, listeners),
            3, Locale.getDefault(), "notify: valid=%s, %d listeners {%s}", "g"
        )
        for (listener in listeners) {
            if (valid) {
                listener.onValid(this)
            } else {
                listener.onInvalid(this)
            }
        }
    }
}
