package keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.View

/**
 * Tells whether the soft keyboard is shown over an activity, and how tall it is, from the part of
 * the window that stays visible.
 */
object KeyboardUtils {

    private const val MIN_KEYBOARD_RATIO = 0.15

    @JvmStatic
    fun rootView(activity: Activity): View = activity.window.decorView.rootView

    @JvmStatic
    fun keyboardHeight(activity: Activity): Int {
        val root = rootView(activity)
        val visible = Rect()
        root.getWindowVisibleDisplayFrame(visible)
        val height = root.height - visible.bottom
        return if (height > 0) height else 0
    }

    @JvmStatic
    fun isKeyboardVisible(activity: Activity): Boolean {
        val root = rootView(activity)
        return root.height > 0 && keyboardHeight(activity) > root.height * MIN_KEYBOARD_RATIO
    }
}
