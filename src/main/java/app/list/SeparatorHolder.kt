/*
 * Holds the label view of a separator row in the device list, which is filled with an identity
 * hint's text.
 */
package app.list

import android.view.View
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

class SeparatorHolder(itemView: View) : BaseHolder(itemView) {
    val labelText: TextView = itemView.findViewById<View>(R.id.labelText) as TextView
}
