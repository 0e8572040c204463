package app.cdss.messages

import android.text.TextUtils
import app.messaging.AlarmNode

/**
 * Asks the server to set the given options of a patient's rule back to their defaults, one
 * DefaultPatientRuleOption per key.
 */
class RuleConfigurationsToDefaultMessage : AlarmNode() {
    var ruleId: Int = 0
    var patientId: String = ""
    var keys: ArrayList<String> = ArrayList()

    override fun toXml(): String {
        val options = StringBuilder()
        for (key in keys) {
            options.append(String.format("<DefaultPatientRuleOption><Name>%s</Name><RuleID>%d</RuleID><PatientID>%s</PatientID></DefaultPatientRuleOption>",
                    TextUtils.htmlEncode(key), ruleId, TextUtils.htmlEncode(patientId)))
        }
        return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body>%s</Body></MobileMessage>",
                "ZENTALIN", "ZentaLinManager", "SetPatientRuleOptionToDefault_RQ", options.toString())
    }
}
