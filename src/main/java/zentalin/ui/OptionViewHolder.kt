package zentalin.ui

import com.dorsaza.app.digistatmobile.R
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

/**
 * ViewHolder representing a row with a selectable option via CheckBox.
 */
class OptionViewHolder(containerView: View) : PlainHolder(containerView) {

    // Clipboard container
    val containerClipboard: View = containerView.findViewById(R.id.container_clipboard)

    // Option label and selection checkbox
    val label: TextView = containerView.findViewById(R.id.lb_item_label)
    /**
     * No listener is attached here, so the checkbox state is handled wherever the row is bound.
     */
    val checkBox: CheckBox = containerView.findViewById(R.id.cb_item)
}
