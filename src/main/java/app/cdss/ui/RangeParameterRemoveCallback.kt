package app.cdss.ui

import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.cdss.items.ItemData
import app.cdss.model.RangeParameter
import app.dialog.ConfirmCallback
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.commonlib.exception.UMSError

/**
 * Removes a parameter from the range rule shown by the fragment once the user confirms the
 * deletion.
 */
class RangeParameterRemoveCallback(
    private val fragment: RuleConfigurationsFragment,
    private val item: ItemData
) : ConfirmCallback {

    override fun onConfirm() {
        val rule = fragment.ruleConfiguration.item as? RangeParameter ?: return
        if (rule.parameters.removeAll { it === item }) {
            fragment.view?.findViewById<RecyclerView>(R.id.list_config)?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onError(error: UMSError?) {
        Logger2.warn("RangeParameterRemoveCallback", String.format("onError: %s", error))
    }
}
