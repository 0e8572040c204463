package app.cdss

import app.archive.Logger2
import app.cdss.driver.DeviceInfo
import app.cdss.messages.CountedItems
import app.cdss.messages.CountHolder
import app.cdss.messages.CountedItemsB
import app.cdss.messages.ItemHolder
import app.cdss.messages.ItemHolderC
import app.cdss.messages.ItemListC
import app.cdss.messages.LimitedItems
import app.cdss.messages.PayloadHolder
import app.cdss.ui.DomainPatientFragment
import app.cdss.ui.RuleFragment
import app.error.ServerError
import xml.ParsedMessage
import com.dorsaza.app.digistatmobile.modules.zentalin.CCModule

/**
 * Hands a CDSS server answer, on the main thread, to the visible rule screens of the module's
 * activity, and the configured drivers (kind 7) to the activity's list; [kind] is the answer's
 * command, as CCModule.receive picks it.
 */
class CommandDispatch(val module: CCModule, val message: ParsedMessage, val kind: Int) : Runnable {

    override fun run() {
        val activity = module.activity ?: return
        val error: ServerError? = CCModule.toResponseCommand(message)
        Logger2.verbose(activity.logTag, String.format("onCommand: kind=%d, error=%s", kind, error))
        if (kind == 7) {
            activity.driverConfigurations.clear()
            activity.driverConfigurations.addAll((message as ItemHolder).items.filterIsInstance<DeviceInfo>())
        }
        for (f in activity.fragments2) {
            val fragment = f as? RuleFragment ?: continue
            if (!fragment.isVisible) continue
            when (kind) {
                0 -> fragment.onRulesLoaded((message as ItemHolderC).items, error)
                1 -> (fragment as? DomainPatientFragment)?.onPatientsSelectable((message as CountedItemsB).items, error)
                2 -> fragment.onRuleSaved((message as PayloadHolder).payload, error)
                3 -> fragment.onNotifyRuleEdited((message as CountHolder).count)
                4, 5, 6 -> fragment.showConfirmation(error)
                15 -> fragment.onPatientsUpdated(error)
                13 -> fragment.onRequestSucceeded(error)
                8, 9 -> fragment.onDataRefresh()
                10 -> fragment.onConfigurationsUpdated((message as ItemListC).items, error)
                // 11 and 12, the monitor's stop and start answers, have no rule-screen callback
                // (onLoadingChanged is the anonymise hook); the devices come by Acquisition_RQ.
                14, 16 -> fragment.onRequestFailed(error)
                17 -> (message as LimitedItems).let { fragment.onPatientSelectionChanged(it.count, it.items, error) }
                18 -> (fragment as? DomainPatientFragment)?.onPatientsSelectable((message as CountedItems).items, error)
            }
        }
    }
}
