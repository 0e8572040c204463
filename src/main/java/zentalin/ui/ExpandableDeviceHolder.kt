/*
 * Holds the views of one expandable device card. It switches them between a collapsed and an
 * expanded look, and writes the result to device.enabled so the adapter can restore it when the
 * holder is bound again.
 */
package zentalin.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.dorsaza.app.digistatmobile.R
import app.cdss.driver.DeviceInfo
import util.ViewUtils

class ExpandableDeviceHolder(view: View) : SwitchHolder(view) {
    val icon: ImageView = view.findViewById<ImageView>(R.id.icon)
    val title: TextView = view.findViewById<TextView>(R.id.title)
    val card: CardView = view.findViewById<CardView>(R.id.card)
    val expandedContainer: ViewGroup = view.findViewById<ViewGroup>(R.id.container)
    val divider: View = view.findViewById<View>(R.id.divider)
    val expandIcon: ImageView = view.findViewById<ImageView>(R.id.btn_expand)
    val collapseIcon: ImageView = view.findViewById<ImageView>(R.id.btn_collapse)
    val footer: View = view.findViewById<View>(R.id.footer)

    /**
     * Hides the expanded container, divider and footer, and shows the expand button.
     */
    fun collapse(device: DeviceInfo) {
        expandIcon.visibility = View.VISIBLE
        collapseIcon.visibility = View.GONE
        expandedContainer.visibility = View.GONE
        divider.visibility = View.GONE
        footer.visibility = View.GONE
        device.enabled = false
    }

    /**
     * Shows the container and the collapse button, fading the container in over 250 ms only when
     * animate is true; it leaves the divider and footer visibility unchanged.
     */
    fun expand(animate: Boolean, device: DeviceInfo) {
        expandIcon.visibility = View.GONE
        collapseIcon.visibility = View.VISIBLE
        expandedContainer.visibility = View.VISIBLE
        if (animate) ViewUtils.fadeIn(expandedContainer, 250L)
        device.enabled = true
    }
}
