/*
 * Holds one alarm rule (formula text, a one-letter level code, a code, a paused flag and the
 * parameters it reads) and writes it as an XML fragment. getAlarmLevel maps the level string to a
 * Priority on every call, and toString uses it too. toXml passes the free-text attributes through
 * escapeXml before embedding them.
 */
package app.alarm.rule

import androidx.savedstate.SavedStateHelpers
import app.cdss.driver.ParamInfo
import app.cdss.model.Priority
import java.util.Locale
import java.util.UUID

class AlarmFormula(var text: String, var level: String, var code: String, var paused: Boolean) {
    val tag = AlarmFormula::class.java.simpleName
    /**
     * Random for each instance and not written by toXml, so it identifies the object only while it
     * lives in memory.
     */
    val uuid = UUID.randomUUID().toString()
    val parameters = ArrayList<ParamInfo>()
    var device: FormulaError? = null

    /**
     * Unrecognized codes, including lowercase ones such as "h", log a warning and yield
     * Priority.NONE.
     */
    fun getAlarmLevel(): Priority {
        return when (level) {
            "H" -> Priority.HIGH
            "L" -> Priority.LOW
            "M" -> Priority.MEDIUM
            else -> {
                SavedStateHelpers.logWarnLocalized(arrayOf<Any>(level), 1, Locale.getDefault(), "fromString: WARN: '%s' not recognized!", "AlarmLevelType")
                Priority.NONE
            }
        }
    }

    /**
     * Serializes the formula and its parameters as a <Formula> element
     * with a nested <Parameters> list of <Param> elements.
     */
    fun toXml(): String {
        val sb = StringBuilder()
        // paused is written as "1" or "0", and for text `a<b` the attribute reads text="a&lt;b";
        // each parameter then becomes one Param element, in list order.
        sb.append(String.format("<Formula code=\"%s\" level=\"%s\" text=\"%s\" paused=\"%s\" >", escapeXml(code), level, escapeXml(text), if (paused) "1" else "0"))
        sb.append("<Parameters>")
        for (param in parameters) {
            sb.append(String.format("<Param name=\"%s\" paramID=\"%s\" unitID=\"%s\" deviceType=\"%s\" />", escapeXml(param.name.toString()), param.paramId, param.unitId, param.type))
        }
        sb.append("</Parameters></Formula>")

        return sb.toString()
    }

    override fun toString(): String {
        return String.format("{%s} key: %s, alarmLevel=%s, parameters: %d", tag, text, getAlarmLevel(), parameters.size)
    }

    companion object {
        @JvmStatic
        fun escapeXml(s: String): String {
            // "&" must be replaced first, or the entities added by later steps get escaped again:
            // "<" would become "&lt;" and then "&amp;lt;".
            return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&apos;")
                .replace("\"", "&quot;")
        }
    }

}
