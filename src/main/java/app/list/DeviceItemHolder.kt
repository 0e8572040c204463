/*
 * Holds the views of one device row, looked up by id once when the holder is created so each bind
 * reuses them; DeviceListAdapter fills them and attaches the click listeners.
 */
package app.list

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.dorsaza.app.digistatmobile.R

class DeviceItemHolder(itemView: View) : BaseHolder(itemView) {
    val icon: AppCompatImageView = itemView.findViewById(R.id.deviceIcon)
    val titleText: TextView = itemView.findViewById(R.id.nameText)
    val subtitleText: TextView = itemView.findViewById(R.id.numberText)
    val bornText: TextView = itemView.findViewById(R.id.bornText)
    val statusText: TextView = itemView.findViewById(R.id.statusText)
    val actionContainer: FrameLayout = itemView.findViewById(R.id.actionContainer)
}
