/*
 * Handles the two buttons of the rule configuration screen. `TYPE_ADD` adds an entry, and any
 * other type validates and saves. It reads and changes state held by the fragment: activity, rule,
 * rule configuration, patient item, recycler view and layout manager. Both paths first check edit
 * permission, whether the rule is enabled and whether it is valid, stopping with a toast at the
 * first failure. Saving turns the configuration into a list of `DeviceConfig`, with a different
 * layout per kind. That list is sent inside a `PatientRuleOptionsMessage`. A configuration whose
 * item fails `isKnownType` instead shows its validation messages in an OK dialog.
 */
package app.cdss.ui

import android.view.View
import app.alarm.rule.AlarmFormula
import app.archive.Logger2
import app.cdss.messages.PatientRuleOptionsMessage
import app.cdss.model.DataSection
import app.cdss.model.DeviceConfig
import app.cdss.model.ErrorCode
import app.cdss.model.FormulaKind
import app.cdss.model.FormulaRule
import app.cdss.model.KeyValueRule
import app.cdss.model.RangeParameter
import app.cdss.model.TableParameter
import zentalin.ui.FormListener
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import com.dorsaza.app.digistatmobile.service.DGMService
import util.ToastUtils

/**
 * `type` picks the path. `TYPE_ADD` adds, and every other value confirms.
 */
class RuleConfigClickListener(private val fragment: RuleConfigurationsFragment,
                              private val type: Int) :
        View.OnClickListener {

    companion object {
        const val TYPE_ADD = 0
    }

    override fun onClick(v: View?) {
        if (type == TYPE_ADD) {
            Logger2.info(fragment.logTag, String.format("onClick: buttonAdd"))

            // Order on the add path: edit permission, then enabled, then valid. An invalid rule
            // shows the same permission label as a missing permission.
            if (!fragment.ccActivity!!.canEdit()) {
                ToastUtils.showToast(fragment.ccActivity!!, fragment.getString(R.string.lbl_permission))
                return
            }
            if (!fragment.rule.enabled) {
                ToastUtils.showToast(fragment.ccActivity!!, fragment.getString(R.string.lbl_module_dev))
                return
            }
            if (!fragment.rule.valid) {
                ToastUtils.showToast(fragment.ccActivity!!, fragment.getString(R.string.lbl_permission))
                return
            }
            if (fragment.ruleConfiguration.isFormula()) {
                if (fragment.ruleConfiguration.item is FormulaRule) {
                    val item = fragment.ruleConfiguration.item as FormulaRule
                    // A formula with empty fields is appended. The whole list is redrawn and
                    // scrolled to the new last row, for example position 2 when there are now 3
                    // formulas.
                    val formula = AlarmFormula("", "L", "", false)
                    item.items.add(formula)

                    fragment.configurationsRecyclerView.adapter?.notifyDataSetChanged()
                    fragment.layoutManager.scrollToPosition(item.items.size - 1)

                    fragment.hideLoader()
                }

            } else if (fragment.ruleConfiguration.isRange()) {
                // Range entries are not added here. A device parameter dialog opens, with
                // `patientListener` receiving the choice. This needs `patientItem` to be non-null
                // and the activity to be a `CCActivity`.
                if (fragment.ccActivity == null || fragment.ccActivity!!.ccModule == null)
                    return
                (fragment.activity as CCActivity).showSelectDeviceParametersDialog(
                        fragment.patientItem!!.item,
                        DataSection.RANGE, fragment.patientListener)
            }
        } else {
            Logger2.info(fragment.logTag, String.format("onClick: buttonConfirm"))
            Logger2.debug(fragment.logTag, String.format("commitRuleConfigurationChanges: %s", fragment.ruleConfiguration))

            // && binds tighter than ||. So a rule that is not configurable always blocks.
            // Otherwise saving is blocked only when neither the rule settings permission nor the
            // advanced one is granted.
            if (!fragment.ccActivity!!.canEdit(fragment.ccActivity!!.editMode) &&
                    !fragment.ccActivity!!.canEditRuleSettings() || !fragment.rule.valid) {
                ToastUtils.showToast(fragment.ccActivity!!, fragment.getString(R.string.lbl_permission))
                return
            }
            // On the confirm path, enabled is checked only after permission and validity.
            if (!fragment.rule.enabled) {
                ToastUtils.showToast(fragment.ccActivity!!, fragment.getString(R.string.lbl_module_dev))
                return
            }
            // If the adapter is not a `FormListener`, the click does nothing.
            if (fragment.configurationsRecyclerView.adapter is FormListener) {
                if (fragment.ruleConfiguration.item.isKnownType()) {
                    // Without an activity or module, nothing is sent and no message is shown.
                    if (fragment.ccActivity != null && fragment.ccActivity!!.ccModule != null) {
                        val core = fragment.ccActivity!!.ccModule!!
                        val ruleId = fragment.rule.ruleId
                        val patientId = fragment.patientItem!!.patientId
                        val ruleConfiguration = fragment.ruleConfiguration
                        val options = ArrayList<DeviceConfig>()
                        val ruleItem = ruleConfiguration.item
                        // Each branch checks both the kind flag and the item's class. If none
                        // matches, `options` stays empty and the message is still sent.
                        if (ruleConfiguration.isFormula() && ruleItem is FormulaRule) {
                            val config = DeviceConfig()
                            config.bed = ruleConfiguration.key
                            // One config keyed by the configuration key. Each formula's XML goes
                            // inside a type 2 `CustomData` `Formulas` element, with index 4.
                            val pattern = StringBuilder("<CustomData type=\"2\"><Formulas>")
                            for (i in ruleItem.items)
                                pattern.append(i.toXml())
                            pattern.append("</Formulas></CustomData>")
                            config.pattern = pattern.toString()
                            config.index = 4
                            options.add(config)
                        } else if (ruleConfiguration.isKeyAndValue() && ruleItem is KeyValueRule) {
                            // One config per key/value item, keyed by that item's key and all with
                            // index 1.
                            for (i in ruleItem.items) {
                                val config = DeviceConfig()
                                config.bed = i.key
                                when (i.type.id) {
                                    1, 2 -> {
                                        // decimal values use a dot as separator
                                        var pattern = i.value
                                        if (pattern != null && pattern.contains(",")) {
                                            pattern = pattern.replace(",", ".")
                                        }
                                        config.pattern = pattern ?: ""
                                    }
                                    else -> config.pattern = i.value
                                }
                                config.index = 1
                                options.add(config)
                            }
                        } else if (ruleConfiguration.isRange() && ruleItem is RangeParameter) {
                            val config = DeviceConfig()
                            config.bed = ruleConfiguration.key
                            // One config whose parameters' XML goes inside a type 1 `CustomData`
                            // `Parameters` element, with index 2.
                            val range = StringBuilder("<CustomData type=\"1\"><Parameters>")
                            for (param in ruleItem.parameters)
                                range.append(param.toXml())
                            range.append("</Parameters></CustomData>")
                            config.pattern = range.toString()
                            config.index = 2
                            options.add(config)
                        } else if (ruleConfiguration.valueKind == FormulaKind.TABLE &&
                                ruleItem is TableParameter) {
                            // The table item serialises itself, with index 3.
                            val config = DeviceConfig()
                            config.bed = ruleConfiguration.key
                            config.pattern = ruleItem.toXml()
                            config.index = 3
                            options.add(config)
                        }

                        val optionsMessage = PatientRuleOptionsMessage(0)
                        optionsMessage.ruleId = ruleId
                        optionsMessage.patientId = patientId
                        optionsMessage.options = options

                        // The message is turned into XML twice: once for the log and once for
                        // `sendMessageAsync`.
                        Logger2.verbose(core.TAG, String.format("commitRuleConfigurationChanges: %s", optionsMessage.toXml()))
                        val dgmService = core.serviceHolder!!.holder as DGMService
                        dgmService.sendMessageAsync(optionsMessage.toXml())
                    }
                } else {
                    // The dialog text depends on the kind. Range and formula list their errors,
                    // and every other kind shows a fixed message.
                    if (fragment.ruleConfiguration.isRange()) {
                        val items = fragment.ruleConfiguration.item.getValidationMessages()
                        val builder = StringBuilder("")
                        val text = fragment.getString(R.string.lbl_parameter_error)
                        val message: String
                        // With no messages, `lbl_save` is filled with an empty string. Otherwise
                        // each `PARMETER_ERROR` adds one line naming the parameter, e.g. two
                        // errors give two lines each ending in a newline. Other statuses are
                        // skipped.
                        if (items.isEmpty())
                            message = String.format(fragment.getString(R.string.lbl_save), "")
                        else {
                            items.forEach {
                                if (it.status == ErrorCode.PARMETER_ERROR) {
                                    builder.append(String.format(text, it.name))
                                    builder.append("\n")
                                }
                            }
                            message = String.format(fragment.getString(R.string.lbl_save), builder.toString())
                        }
                        fragment.ccActivity?.connectionHelper!!.showOkDialog(
                                message, null)

                    } else if (fragment.ruleConfiguration.isFormula()) {
                        val items = fragment.ruleConfiguration.item.getValidationMessages()
                        val builder = StringBuilder("")
                        val text = fragment.getString(R.string.lbl_formula_error)
                        val textLabel = fragment.getString(R.string.lbl_text)
                        val numberLabel = fragment.getString(R.string.lbl_number)
                        val message: String
                        if (items.isEmpty())
                            message = String.format(fragment.getString(R.string.lbl_save), "")
                        else {
                            val iterator = items.iterator()
                            while (iterator.hasNext()) {
                                val element = iterator.next()
                                // The formula error text takes the element name and a type label.
                                // `PARMETER_ERROR` uses the number label, `MISSING_TEXT` the text
                                // label, and other statuses add nothing.
                                if (element.status == ErrorCode.PARMETER_ERROR) {
                                    builder.append(String.format(text, element.name, numberLabel))
                                    builder.append("\n")
                                } else if (element.status == ErrorCode.MISSING_TEXT) {
                                    builder.append(String.format(text, element.name, textLabel))
                                    builder.append("\n")
                                }
                            }
                            message = String.format(fragment.getString(R.string.lbl_save), builder.toString())
                        }
                        fragment.ccActivity?.connectionHelper!!.showOkDialog(
                                message, null)
                    } else {
                        fragment.ccActivity?.connectionHelper!!.showOkDialog(
                                fragment.getString(R.string.msg4), null)
                    }
                    // Every row is redrawn after any of the three dialogs is shown.
                    fragment.configurationsRecyclerView.adapter?.notifyDataSetChanged()
                }
            }
        }
    }
}
