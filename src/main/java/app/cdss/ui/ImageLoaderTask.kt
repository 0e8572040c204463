package app.cdss.ui

import app.cdss.driver.CdssParam
import app.cdss.driver.ParamInfo
import app.cdss.items.ItemData
import app.cdss.model.FormulaRule
import app.cdss.model.RangeParameter
import app.error.ErrorInfo

/**
 * Receives the parameter details asked for by the rule configuration screen: each configured
 * parameter takes the name and unit (a formula's parameter also the value type) of the reported
 * parameter with the same id and unit, and the list is shown again. An error shows the empty state with its message.
 */
class ImageLoaderTask(private val fragment: RuleConfigurationsFragment) : DeviceParameterInfoCallback {

    override fun onParameterInfo(error: ErrorInfo?, items: ArrayList<*>) {
        val activity = fragment.activity ?: return
        activity.runOnUiThread {
            if (error != null) {
                fragment.showEmptyState(error.formatMessage())
                return@runOnUiThread
            }
            val reported = items.filterIsInstance<CdssParam>()
            val item = fragment.ruleConfiguration.item
            val configured: List<Any?> = when (item) {
                is RangeParameter -> item.parameters
                is FormulaRule -> item.items.flatMap { it.parameters }
                else -> emptyList()
            }
            for (parameter in configured) {
                when (parameter) {
                    is ItemData -> reported.firstOrNull { it.paramId == parameter.parameterId && it.unitId == parameter.unitId }?.let {
                        parameter.parameterName = it.label
                        parameter.unitName = it.unitName
                    }
                    is ParamInfo -> reported.firstOrNull { it.paramId == parameter.paramId && it.unitId == parameter.unitId.toString() }?.let {
                        parameter.paramName = it.label
                        parameter.unitName = it.unitName
                        parameter.category = it.category
                    }
                }
            }
            fragment.configurationsRecyclerView.adapter?.notifyDataSetChanged()
            fragment.hideLoader()
        }
    }
}
