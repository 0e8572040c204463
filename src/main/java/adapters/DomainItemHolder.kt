/*
 * Looks up every view the adapter fills for a patient row once, when the row view is created, so
 * that each bind reuses these references instead of searching again. Fields read with !! must
 * exist in every layout this holder wraps, or construction throws. Nullable fields may be missing,
 * and the adapter reaches them with ?. so those parts are simply skipped.
 */
package adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class DomainItemHolder(view: View) : ListItemViewHolder(view) {

    val rowView = view.findViewById<View>(2131296456)!!
    val nameText = view.findViewById<TextView>(2131297957)!!
    val ageText = view.findViewById<TextView>(2131298040)!!
    val bornText = view.findViewById<TextView>(2131298041)!!
    val nationalityText = view.findViewById<TextView>(2131298042)!!
    val countRow = view.findViewById<View?>(2131298196)
    val countText = view.findViewById<TextView?>(2131298046)
    val actionRow = view.findViewById<View>(2131298229)!!
    val flagIcon = view.findViewById<ImageView>(2131297152)!!
    val indicationContainer = view.findViewById<ViewGroup?>(2131297674)
    val moreText = view.findViewById<TextView?>(2131297228)
    val sectionRowA = view.findViewById<View?>(2131297226)
    val sectionText = view.findViewById<TextView?>(2131297229)
    val sectionRowB = view.findViewById<View?>(2131297134)
    val sectionRowC = view.findViewById<View?>(2131297135)

}
