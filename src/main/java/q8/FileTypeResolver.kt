package q8

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.internal.ViewUtils

/**
 * Window-insets listener of a bottom navigation bar: the bar's padding grows by the system bars'
 * bottom inset and by the side insets, on the start and end side as the layout direction gives.
 */
class FileTypeResolver(val kind: Int) : ViewUtils.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsetsCompat,
        initialPadding: ViewUtils.RelativePadding
    ): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val rtl = ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL
        initialPadding.bottom += bars.bottom
        initialPadding.start += if (rtl) bars.right else bars.left
        initialPadding.end += if (rtl) bars.left else bars.right
        initialPadding.applyToView(view)
        return insets
    }
}
