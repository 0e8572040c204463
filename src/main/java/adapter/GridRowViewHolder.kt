/*
 * Exposes the layout_row LinearLayout into which GridAdapter stacks its cell views.
 */
package adapter

import com.dorsaza.app.digistatmobile.R

import android.view.View
import android.widget.LinearLayout

class GridRowViewHolder(view: View) : AbstractHeaderViewHolder(view) {
    val container: LinearLayout = view.findViewById(R.id.layout_row)
}
