package zentalin.ui

import com.dorsaza.app.digistatmobile.R
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.recording.TextChangeListener

/**
 * ViewHolder representing a row with a text input field and a label.
 */
class TextInputViewHolder(containerView: View) : PlainHolder(containerView) {

    // Clipboard container
    val containerClipboard: View = containerView.findViewById(R.id.container_clipboard)

    // Input label
    val label: TextView = containerView.findViewById(R.id.lb_item_label)

    // Input field
    val input: EditText = containerView.findViewById(R.id.tx_item_value)

    // Pending edit dispatcher
    var pendingEdit: app.vitals.row.CallbackDispatcher? = null

    /**
     * Attached once at creation and never removed, so the same listener serves every item this
     * holder is later bound to.
     */
    init {
        // Bind text change callback
        input.addTextChangedListener(TextChangeListener(9,this))
    }
}
