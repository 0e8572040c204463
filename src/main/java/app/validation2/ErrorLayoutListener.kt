package app.validation2

import android.graphics.Rect
import android.os.Handler
import android.view.ViewTreeObserver

/**
 * Global layout listener that refreshes the field when the keyboard is shown
 * or hidden while the field displays an error message
 */
class ErrorLayoutListener( val validator: TextFieldValidator) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Check if the field has focus and an error message
        if (validator.editText.hasFocus()) {
            // Only a focused field showing a non-empty error is handled. Other layout passes do
            // nothing.
            if (validator.editText.error != null && validator.editText.error.length > 0) {
                val rootView = validator.editText.rootView
                val r = Rect()
                rootView.getWindowVisibleDisplayFrame(r)

                // Height of the window part covered by the keyboard
                val dm = rootView.resources.displayMetrics
                // This is the part of the root view below the visible frame. Example: at density
                // 2.75 the threshold is 275 px.
                val keypadHeight = rootView.bottom - r.bottom
                if (keypadHeight > (100 * dm.density)) {
                    // Keyboard is visible
                    if (!validator.errorShown) {
                        validator.errorShown = true
                        // Handler() binds to the current thread's looper, and the refresh runs 150
                        // ms after this layout pass.
                        Handler().postDelayed(
                            ViewRefreshTask(
                                validator,
                                0
                            ), 150
                        )
                    }
                } else {
                    // Keyboard hidden
                    if ( validator.errorShown) {
                        validator. errorShown = false
                        Handler().postDelayed(
                            ViewRefreshTask(
                                validator,
                                1
                            ), 150
                        ) // slight delay
                    }
                }
            }
        }
    }
}
