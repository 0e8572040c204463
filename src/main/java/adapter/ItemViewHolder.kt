/*
 * Holds the five TextViews that ItemListAdapter fills for each record: the date, the name details,
 * the ward, the birth date and the row number.
 */
package adapter

import com.dorsaza.app.digistatmobile.R

import android.view.View
import android.widget.TextView

class ItemViewHolder(view: View) : AbstractDetailViewHolder(view) {
    val dateView: TextView = view.findViewById(R.id.item_date)
    val detailView: TextView = view.findViewById(R.id.item_detail)
    val labelView: TextView = view.findViewById(R.id.item_label)
    val valueView: TextView = view.findViewById(R.id.item_value)
    val numberView: TextView = view.findViewById(R.id.item_number)
}
