/*
 * Holds the name, value and unit views of one device parameter row; the unit view is exposed as
 * labelText, and DeviceParamAdapter fills it with the unit.
 */
package app.list

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.R

class ParamHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val nameText: TextView = itemView.findViewById(R.id.paramNameText)
    val valueText: TextView = itemView.findViewById(R.id.valueText)
    val labelText: TextView = itemView.findViewById(R.id.paramUnitText)
}
