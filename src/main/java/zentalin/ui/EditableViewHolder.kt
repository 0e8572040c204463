package zentalin.ui

import com.dorsaza.app.digistatmobile.R
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import app.recording.TextChangeListener

/**
 * ViewHolder representing a row with a text input field and a label.
 */
class EditableViewHolder(containerView: View) : PlainHolder(containerView) {

    // Clipboard container
    val container: View = containerView.findViewById(R.id.container_clipboard)

    // Input label
    val label: TextView = containerView.findViewById(R.id.lb_item_label)

    val boxInput: FrameLayout = containerView.findViewById(R.id.box_input);

    // Input field
    val input: EditText = containerView.findViewById(R.id.tx_item_unit_value)

    val unitLabel : TextView = containerView.findViewById(R.id.lb_item_unit)

    // Pending edit dispatcher
    var pendingEdit: app.vitals.row.CallbackDispatcher? = null

    /**
     * Attached once at creation and never removed, so the same listener serves every item this
     * holder is later bound to.
     */
    init {
        // Bind text change callback
        input.addTextChangedListener(TextChangeListener(8,this))
    }
}
