/*
 * Holds the text_view label that StringListAdapter fills and colours.
 */
package app.adapter2

import android.view.View
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

class TextHolder(
    view: View
) : SectionViewHolder(view) {

    val label: TextView = view.findViewById(R.id.text_view)
}
