/*
 * Builds one of two XML requests about a patient's rule, chosen by mode. The four-argument
 * constructor sets mode 0, which copies a rule to a list of patient IDs. The no-argument
 * constructor sets mode 1, which resets the named rule options to their defaults. Both branches
 * put names, ruleId and patientId into the same MobileMessage envelope with fixed source and
 * destination modules.
 */
package app.cdss.messages

import xml.CommandResponse

class CopyRuleOnPatientsMessage : CommandResponse {
    /**
     * Fixed at construction; any value other than 0 takes the reset branch in toXml.
     */
    val mode: Int
    var ruleId: Int = 0
    var patientId: String? = null
    /**
     * After the no-argument constructor, names (and ruleId and patientId) must be assigned before
     * toXml, or reading this lateinit field throws.
     */
    lateinit var names: ArrayList<String>

    constructor() : super() {
        mode = 1
    }

    constructor(ruleId: Int, patientId: String?, names: ArrayList<String>) : super() {
        mode = 0
        this.ruleId = ruleId
        this.patientId = patientId
        this.names = names
    }

    override fun toXml(): String {
        return if (mode == 0) {
            var patientSecond = ""
            // Example: names ["7", "9"] gives <ID>7</ID><ID>9</ID>, and an empty list gives an
            // empty CopyToPatients element; a null patientId is formatted as the text null.
            for (str in names) {
                patientSecond += String.format("<ID>%s</ID>", str)
            }
            String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><CopyRuleOnPatients><CopyToPatients>%s</CopyToPatients><RuleID>%d</RuleID><PatientID>%s</PatientID></CopyRuleOnPatients></Body></MobileMessage>", "ZENTALIN", "ZentaLinManager", "CopyRuleOnPatients_RQ", patientSecond, ruleId, patientId)
        } else {
            val listaString = StringBuilder()
            for (name in names) {
                listaString.append(String.format("<Name>%s</Name>", name))
            }
            String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><DefaultPatientRuleOptions><OptionsName>%s</OptionsName><RuleID>%d</RuleID><PatientID>%s</PatientID></DefaultPatientRuleOptions></Body></MobileMessage>", "ZENTALIN", "ZentaLinManager", "SetPatientRuleOptionsToDefault_RQ", listaString.toString(), ruleId, patientId)
        }
    }
}
