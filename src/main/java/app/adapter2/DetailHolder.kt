/*
 * Looks up each view of a detail row once by id when the holder is built, so binding code reaches
 * them through fields instead of searching the layout each time. Each result goes into a non-null
 * property, so a layout lacking any of these ids, or holding a view of another type, fails here at
 * construction.
 */
package app.adapter2

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

class DetailHolder(rowLayout: View) : ItemViewHolder(rowLayout) {

    val statusIcon: AppCompatImageView = rowLayout.findViewById(2131297033)
    val headerView: View = rowLayout.findViewById(2131298138)
    val arrowIcon: ImageView = rowLayout.findViewById(2131297044)
    val divider: View = rowLayout.findViewById(2131296456)
    val content: View = rowLayout.findViewById(2131298196)
    val titleText: TextView = rowLayout.findViewById(2131298046)
    val subtitleText: TextView = rowLayout.findViewById(2131297957)
    val dateText: TextView = rowLayout.findViewById(2131298040)
    val timeText: TextView = rowLayout.findViewById(2131298041)
    val amountText: TextView = rowLayout.findViewById(2131298042)
    val chevron: ImageView = rowLayout.findViewById(2131297153)
    val actionsView: View = rowLayout.findViewById(2131298229)
    val menuIcon: ImageView = rowLayout.findViewById(2131297152)
    val footerView: View = rowLayout.findViewById(2131298140)
    val prepText: View = rowLayout.findViewById(2131298139)
}
