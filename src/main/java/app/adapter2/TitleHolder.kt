/*
 * Looks up the row's title label once when the holder is built.
 */
package app.adapter2

import android.view.View
import android.widget.TextView

class TitleHolder(titleLayout: View) : ItemViewHolder(titleLayout) {
    val label: TextView = titleLayout.findViewById<View>(2131298047) as TextView
}
