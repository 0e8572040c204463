package app.keyboard

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import app.diary.ui.DiaryFragment

/**
 * Watches the layout of a fragment's root view and tells the fragment once each time the soft
 * keyboard opens or closes, with the height the keyboard hides.
 */
class KeyboardLayoutCallback(
    val fragment: DiaryFragment,
    val root: View
) : ViewTreeObserver.OnGlobalLayoutListener {

    var keyboardOpen = false

    override fun onGlobalLayout() {
        val rect = Rect()
        root.getWindowVisibleDisplayFrame(rect)
        val height = root.rootView.height - rect.bottom
        // A quarter of the screen is taken as the least a keyboard covers.
        val isOpen = height > root.rootView.height / 4
        if (isOpen == keyboardOpen) {
            return
        }
        keyboardOpen = isOpen
        fragment.onKeyboardVisibilityChanged(height, isOpen)
    }
}
