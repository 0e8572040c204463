package app.cdss.ui

import app.alarm.rule.ParameterBinding
import app.cdss.items.ItemData
import app.cdss.model.RangeParameter
import app.dataset.Tools
import app.dialog.ResultCallback
import com.dorsaza.commonlib.exception.UMSError

/**
 * Receives the device parameter picked for a range rule: it joins the rule's parameters with empty
 * thresholds and the list scrolls to show it. A cancelled pick changes nothing.
 */
class CallHandle(private val fragment: RuleConfigurationsFragment) : ResultCallback {

    override fun onSuccess(value: Any?) {
        val binding = value as? ParameterBinding ?: return
        val range = fragment.ruleConfiguration.item as? RangeParameter ?: return
        val item = ItemData(parameterId = binding.parameter.paramId)
        item.unitId = binding.parameter.unitId
        item.deviceType = binding.device?.let { Tools.parseType(it.deviceType).code } ?: 0
        item.parameterName = binding.parameter.label
        item.unitName = binding.parameter.unitName
        range.parameters.add(item)
        fragment.hideLoader()
        fragment.configurationsRecyclerView.adapter?.notifyDataSetChanged()
        fragment.layoutManager.scrollToPosition((fragment.configurationsRecyclerView.adapter?.itemCount ?: 1) - 1)
    }

    override fun onError(error: UMSError?) {
    }
}
