package app.cdss.ui

import androidx.recyclerview.widget.RecyclerView
import app.alarm.rule.AlarmFormula
import app.archive.Logger2
import app.cdss.model.FormulaRule
import app.dialog.ConfirmCallback
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.commonlib.exception.UMSError

/**
 * Removes a formula from the rule shown by the fragment once the user confirms the deletion.
 */
internal class FormulaParameterRemoveCallback(
    private val formula: AlarmFormula,
    private val fragment: RuleConfigurationsFragment
) : ConfirmCallback {

    override fun onConfirm() {
        val rule = fragment.ruleConfiguration.item as? FormulaRule ?: return
        if (rule.items.remove(formula)) {
            fragment.view?.findViewById<RecyclerView>(R.id.list_config)?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onError(error: UMSError?) {
        Logger2.warn("FormulaParameterRemoveCallback", String.format("onError: %s", error))
    }
}
