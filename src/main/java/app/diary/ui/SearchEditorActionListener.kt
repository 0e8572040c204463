package app.diary.ui

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.dorsaza.app.digistatmobile.BaseActivity

class SearchEditorActionListener(
    val fragment: DiaryFilterFragment,
): TextView.OnEditorActionListener {

    override fun onEditorAction(tv: TextView, id: Int, event: KeyEvent?): Boolean {
        // Accepts Send, or Enter key-down reported as IME_NULL. event may be null then.
        // Returning false leaves other actions to default handling.
        if (id != EditorInfo.IME_ACTION_SEND && (id != EditorInfo.IME_NULL || event == null || event.action != KeyEvent.ACTION_DOWN || event.keyCode != KeyEvent.KEYCODE_ENTER)) return false

        fragment.diaryActivity?.let { activity ->
            val activity1 = activity as? BaseActivity
            if (activity1 != null) {
                activity1.hideKeyboard()
            }
        }

        val owner = fragment
        // Goes through the confirm button, so Enter saves exactly like tapping it.
        owner.confirmButton.performClick()
        return true
    }
}
