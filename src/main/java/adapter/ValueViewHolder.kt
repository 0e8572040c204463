/*
 * Looks up the name, value and time texts and the alarm and important icons once; EventAdapter
 * fills the texts and shows or hides the icons for each item.
 */
package adapter

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.dorsaza.app.digistatmobile.R

class ValueViewHolder(view: View): AbstractItemViewHolder(view) {
    val nameText = view.findViewById<TextView>(R.id.parameterNameText)
    val valueText = view.findViewById<TextView>(R.id.valueText)
    val timeText = view.findViewById<TextView>(R.id.timeText)
    val startIcon = view.findViewById<AppCompatImageView>(R.id.alarmIcon)
    val endIcon = view.findViewById<AppCompatImageView>(R.id.importantIcon)
}
