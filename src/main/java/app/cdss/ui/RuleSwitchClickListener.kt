package app.cdss.ui

import android.view.View
import app.archive.Logger2
import app.util.ToastUtils
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.service.DGMService

/**
 * The enable switch of the rule configuration screen: it asks the server to turn the rule on or
 * off for the selected patient, as the switch now shows. The answer comes back through
 * onRuleSaved, which reverts the switch on an error. Every kind takes that path.
 */
class RuleSwitchClickListener(private val fragment: RuleConfigurationsFragment2, private val kind: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        val host = fragment.ccActivity ?: return
        val ccModule = host.ccModule ?: return
        val patientId = fragment.patientItem?.patientId ?: return
        if (!host.canEdit()) {
            ToastUtils.showToast(host, fragment.getString(R.string.ui_setting_feature_unavailable))
            fragment.switchEnableRule.isChecked = fragment.rule.enabled
            return
        }
        val enabled = fragment.switchEnableRule.isChecked
        Logger2.verbose(ccModule.TAG, "updatePatientRuleStatus: rule_id: %d, patientId: %s, enabled: %s".format(fragment.rule.ruleId, patientId, enabled))
        fragment.showLoader()
        (ccModule.serviceHolder!!.holder as DGMService).sendMessageAsync(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><PatientRule><RuleID>%d</RuleID><PatientID>%s</PatientID><Enabled>%s</Enabled></PatientRule></Body></MobileMessage>".format(
                "ZENTALIN", "ZentaLinManager", "UpdatePatientRuleStatus_RQ", fragment.rule.ruleId, patientId, enabled
            )
        )
    }
}
