package bars

import android.view.View
import android.view.ViewGroup

/**
 * A bar at the bottom of a screen that keeps clear of the system bars: updateMargins adds the
 * insets last given to its view's margins.
 */
class BottomBar(val view: View) {
  var bottomInset = 0
  var leftInset = 0
  var rightInset = 0

  fun updateMargins() {
    val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.bottomMargin = bottomInset
    params.leftMargin = leftInset
    params.rightMargin = rightInset
    view.layoutParams = params
  }
}
