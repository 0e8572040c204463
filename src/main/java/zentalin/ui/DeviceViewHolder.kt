/*
 * Holds the views of one device card and switches them between a collapsed and an expanded state.
 * The chosen state is written back into the device's expanded flag, which DeviceListAdapter reads
 * on the next bind. Both state methods end in updateLoader. For an expanded device without
 * parameters, updateLoader shows a spinner until the timeout flag is set, then fades in the
 * timeout view instead.
 */
package zentalin.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.archive.Logger2
import app.cdss.driver.CdssDevice
import app.ui.util.ToastUtils
import com.dorsaza.app.digistatmobile.R

class DeviceViewHolder(itemView: View) : CardHolder(itemView) {
    val logTag: String = DeviceViewHolder::class.java.simpleName
    val icon: ImageView = itemView.findViewById(R.id.device_icon)
    val title: TextView = itemView.findViewById(R.id.device_title)
    val card: CardView = itemView.findViewById(R.id.device_card)

    val detailsContainer: ViewGroup = itemView.findViewById(R.id.device_details_container)
    val spinner: View = itemView.findViewById(R.id.device_spinner)
    val expandIcon: ImageView = itemView.findViewById(R.id.device_expand)
    val collapseIcon: ImageView = itemView.findViewById(R.id.device_collapse)

    val timeoutView: View = itemView.findViewById(R.id.device_timeout)

    fun showCollapsed(device: CdssDevice, timeoutReached: Boolean) {
        this.expandIcon.visibility = View.VISIBLE
        this.collapseIcon.visibility = View.GONE

        this.detailsContainer.visibility = View.GONE

        this.spinner.visibility = View.GONE


        // Collapsing hides the timeout view directly; updateLoader, called with false, then hides
        // the spinner and timeout view once more.
        this.timeoutView.visibility = View.GONE


        // The state is kept on the model rather than the holder, so it survives recycling and
        // rebinding.
        device.expanded = false
        updateLoader(device,false, timeoutReached)
    }


    fun showExpanded(device: CdssDevice, animate: Boolean, timeoutReached: Boolean) {
        this.expandIcon.visibility = View.GONE

        this.collapseIcon.visibility = View.VISIBLE


        this.detailsContainer.visibility = View.VISIBLE

        if (animate) {
            // The 250 ms fade runs only when animate is set.
            ToastUtils.fadeIn(this.detailsContainer, 250)
        }


        device.expanded = true

        updateLoader(device, true, timeoutReached)
    }

    fun updateLoader(device: CdssDevice, isExpanded: Boolean, timeoutReached : Boolean) {
        val msg = String.format("handleLoader: isExpanded=%s, timeoutReacher=%s", isExpanded, timeoutReached)

        Logger2.verbose(logTag, msg)

        // Loader views matter only for an expanded card that has no parameters yet; in every other
        // case both are hidden.
        if (isExpanded && device.params.size < 1) {
            if (!timeoutReached) {
                // The visibility checks make repeated binds do nothing while the state is
                // unchanged, so the timeout fade runs once per switch rather than on every rebind.
                if (this.spinner.visibility != View.VISIBLE) {
                    spinner.visibility = View.VISIBLE
                    timeoutView.visibility = View.GONE
                }
            } else {
                if(this.timeoutView.visibility != View.VISIBLE) {
                    spinner.visibility = View.GONE
                    ToastUtils.fadeIn(timeoutView, 250)
                    timeoutView.visibility = View.VISIBLE
                }
            }
        } else {
            spinner.visibility = View.GONE
            timeoutView.visibility = View.GONE
        }
    }
}
