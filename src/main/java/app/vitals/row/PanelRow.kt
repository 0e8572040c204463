/*
 * Renders a navigation row on MediaRowView's rendering, always with its own layout whatever id is
 * passed in. After the base rendering it shows the right icon and makes the second placeholder
 * clickable, provided the fragment has a context.
 */
package app.vitals.row

import android.view.View
import app.archive.Logger2
import app.cynelio.domain.ClickHandler
import app.vitals.datasets.VitalsBaseFragment3
import com.dorsaza.app.digistatmobile.R

class PanelRow

constructor(
    layoutId: Int

) : MediaRowView(layoutId) {

    init {
        // Runs after the superclass constructor, so the fixed layout replaces the id given to the
        // constructor.
        this.layoutResId = R.layout.vitals_navigation_presentation_row
    }

    val clickListener = CallbackHandler(0, this)

    override fun renderRow(vtFragment: VitalsBaseFragment3, viewParent: View) {
        super.renderRow(vtFragment, viewParent)
        Logger2.verbose(TAG, "renderRow")

        // Checked after the base rendering, so a missing context skips only the icon and the click
        // setup.
        if (vtFragment.context == null) {
            Logger2.warn(TAG, "renderRow: WARN: fragment or context is null!")
            return
        }

        if (rightIcon != null) {

            rightIcon!!.visibility = View.VISIBLE
        }

        if (placeholderView2 != null) {

            placeholderView2!!.setOnClickListener(ClickHandler(24, this))
        }
    }

}
