/*
 * Holds the views of one patient card, looked up once when the holder is created.
 */
package zentalin.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

class PersonViewHolder(view: View) : ChipHolder(view) {
    val container: View = view.findViewById(R.id.container)
    val title: TextView = view.findViewById(R.id.title)
    val subtitle: TextView = view.findViewById(R.id.subtitle)
    val ageText: TextView = view.findViewById(R.id.age)
    val bornText: TextView = view.findViewById(R.id.born)
    val separator: View = view.findViewById(R.id.separator)
    val statusIcon: ImageView = view.findViewById(R.id.status_icon)
}
