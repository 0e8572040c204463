/*
 * Runnable that ErrorLayoutListener posts after the keyboard appears (type 0) or disappears (type
 * 1). Either type invalidates the validator's edit field and requests a new layout, ignoring any
 * exception.
 */
package app.validation2

class ViewRefreshTask(val validator: TextFieldValidator, val type: Int) : Runnable {
    override fun run() {
        try {
            when (type) {
                0 -> {
                    validator.editText.invalidate()
                    validator.editText.requestLayout()
                }

                else -> {
                    validator.editText.invalidate()
                    validator.editText.requestLayout()
                }
            }
        } catch (e: Exception) {
            // refresh failures are ignored
        }
    }

}
