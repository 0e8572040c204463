/*
 * Holds a labelled spinner row and the RuleItem that SpinnerSelectionListener updates when an
 * entry is picked; the spinner is styled once on creation.
 */
package zentalin.ui

import com.dorsaza.app.digistatmobile.R
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import app.cdss.model.RuleItem
import app.util.ToastUtils

/**
 * ViewHolder representing a row with a Spinner input field.
 */
class SpinnerViewHolder(containerView: View) : PlainHolder(containerView) {

    /**
     * Log tag that SpinnerSelectionListener uses for this holder's selection events.
     */
    val tag: String = SpinnerViewHolder::class.java.simpleName

    // Clipboard container
    val containerClipboard: View = containerView.findViewById(R.id.container_clipboard)

    // Spinner label
    val label: TextView = containerView.findViewById(R.id.lb_item_label)
    var item: RuleItem? = null

    // Spinner input
    val spinner: AppCompatSpinner = containerView.findViewById(R.id.spinner_item)

    init {
        common.ToastUtils.applySpinnerStyle(spinner)
    }
}
