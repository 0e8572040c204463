/*
 * Serializes one of two XML requests; mode is fixed at construction, and options is read as a
 * different type in each mode. Mode 0 sends the updated rule options for one patient. Any other
 * mode sends an alarm filter setting, where patientId fills the bed ID and ruleId the duration.
 * Callers set patientId, ruleId and options before calling toXml.
 */
package app.cdss.messages

import attendance.SCMAttendanceMode
import app.util.ToastUtils
import app.messaging.AlarmNode
import app.cdss.model.DeviceConfig
import java.io.Serializable

class PatientRuleOptionsMessage(val mode: Int) : AlarmNode() {
    var patientId: String? = null
    var ruleId: Int = 0
    /**
     * Mode 0 expects an ArrayList whose elements are DeviceConfig; any other mode expects an
     * SCMAttendanceMode or null.
     */
    var options: Serializable? = null

    override fun toXml(): String {
        return if (mode == 0) {
            val cdssRuleOptionsNode = StringBuilder()
            // The cast throws if options is null or not an ArrayList, and the loop throws on the
            // first element that is not a DeviceConfig.
            val list = options as ArrayList<*>
            val ruleId = ruleId
            val patientId = patientId
            // Every option repeats the same RuleID and PatientID. Only pattern goes through
            // ToastUtils.toXmlValue; bed and index are written as Name and Type unchanged.
            for (element in list) {
                val option = element as DeviceConfig
                cdssRuleOptionsNode.append("<CDSSRuleOption>")
                cdssRuleOptionsNode.append(String.format("<RuleID>%d</RuleID><PatientID>%s</PatientID>", ruleId, patientId))
                cdssRuleOptionsNode.append(String.format("<Value>%s</Value>", ToastUtils.toXmlValue(option.pattern)))
                cdssRuleOptionsNode.append(String.format("<Name>%s</Name>", option.bed))
                cdssRuleOptionsNode.append(String.format("<Type>%d</Type>", option.index))
                cdssRuleOptionsNode.append("</CDSSRuleOption>")
            }
            String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><PatientRuleOptions><RuleID>%d</RuleID><PatientID>%s</PatientID><CDSSRuleOptions>%s</CDSSRuleOptions></PatientRuleOptions></Body></MobileMessage>", "ZENTALIN", "ZentaLinManager", "UpdatePatientRuleOptions_RQ", ruleId, patientId, cdssRuleOptionsNode.toString())
        } else {
            val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>AlarmFilter</SourceModule><DestinationModule>AlarmFilterManager</DestinationModule><Command>SetAlarmFilter_RQ</Command><Body><AlarmFilter>")
            sb.append("<BedId><![CDATA[" + patientId + "]]></BedId>")
            sb.append(String.format("<Duration>%d</Duration>", ruleId))
            // A null options leaves the ActivationType element out entirely.
            val sCMAttendanceMode = options as SCMAttendanceMode?
            if (sCMAttendanceMode != null) {
                sb.append("<ActivationType>" + sCMAttendanceMode.toString() + "</ActivationType>")
            }
            sb.append("</AlarmFilter></Body></MobileMessage>")
            sb.toString()
        }
    }
}
