/*
 * Looks up the title, value, checkbox and divider views of a parameter row once, in init, and
 * keeps them in fields so binding code can fill them without further lookups.
 */
package zentalin.ui

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

class ParamViewHolder(itemView: View) : LabelHolder(itemView) {
    val titleView: TextView
    val subtitleView: TextView
    val checkBox: CheckBox
    val divider: View


    init {
        this.titleView = itemView.findViewById(R.id.param_title)
        this.subtitleView = itemView.findViewById(R.id.param_value)
        val unitView: TextView = itemView.findViewById(R.id.param_unit)
        this.checkBox = itemView.findViewById(R.id.param_checkbox)
        this.divider = itemView.findViewById(R.id.line_divider)
    }
}
