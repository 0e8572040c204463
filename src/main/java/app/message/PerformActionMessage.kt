/*
 * Serializes one action on an order into the XML body of a PerformAction_RQ mobile message. body()
 * first writes fixed identifiers from the Order. It then takes the action type, execution time,
 * optional witness, notes, properties and per-section components from the NoteCollection and
 * PatientMatchState. Free text goes through escapeXml on the way.
 */
package app.message

import app.model.display.Order
import matching.PatientMatchState
import app.model.display.DisplayField
import app.cynelio.actions.NoteCollection

/**
 * order and execution are nullable here, but body() asserts both non-null, so calling it with
 * either one null throws NullPointerException.
 */
class PerformActionMessage constructor(private val action: Order, private val order: NoteCollection?, private val execution: PatientMatchState?) : MobileMessage("PerformAction_RQ", 0) {
    override fun body(): String {
        var body = "<Action>" +
                "<PatientID>" + escapeXml(action.patientId) + "</PatientID>" +
                "<OrderID>" + escapeXml(action.itemId) + "</OrderID>" +
                "<ScheduleID>" + escapeXml(action.orderGroup) + "</ScheduleID>" +
                "<ScheduledTimeUTC>" + escapeXml(action.orderSlot) + "</ScheduledTimeUTC>" +
                "<PrescriptionID>" + escapeXml(action.label) + "</PrescriptionID>"

        body += "<ActionType>" + order!!.mode.name + "</ActionType>"
        // When execTime differs from initialTime the recorded execTime is sent. Otherwise the
        // current time in whole seconds is sent, e.g. 1700000000123 ms / 1000 gives 1700000000.
        body += if (execution!!.initialTime != execution.execTime) {
            "<ExecTime>" + execution.execTime + "</ExecTime>"
        } else {
            "<ExecTime>" + System.currentTimeMillis() / 1000 + "</ExecTime>"
        }

        // Empty text omits the Witness element entirely rather than sending an empty tag.
        if (order.text.isNotEmpty()) {
            body += "<Witness>" + escapeXml(order.text) + "</Witness>"
        }
        body += "<Notes>"
        for (note in order.notes.values) {
            body += "<Note>" + "<NoteType>" + escapeXml(note.id) + "</NoteType>" +
                    "<Text>" + escapeXml(note.text) + "</Text>" + "</Note>"
        }
        body += "</Notes>"

        body += "<Properties>"
        for (p in order.properties) {
            body += "<Property>" +
                    "<Code>" + escapeXml(p.key) + "</Code>" +
                    "<Name>" + escapeXml(p.name) + "</Name>" +
                    "<Value>" + escapeXml(p.caption) + "</Value>" +
                    "<Unit>" + escapeXml(p.unit) + "</Unit>" +
                    "<Editable>" + p.editable + "</Editable>" +
                    "</Property>"
        }
        // Read-only fields go into the same Properties block as the editable ones. They carry no
        // Editable element and take their Value from value rather than caption.
        for (p in order.readOnlyFields) {
            body += "<Property>" +
                    "<Code>" + escapeXml(p.key) + "</Code>" +
                    "<Name>" + escapeXml(p.name) + "</Name>" +
                    "<Value>" + escapeXml(p.value) + "</Value>" +
                    "<Unit>" + escapeXml(p.unit) + "</Unit>" +
                    "</Property>"
        }
        body += "</Properties>"

        body += "<OrderComponents>"
        for (c in order.sections) {
            body += "<OrderComponent>" +
                    "<Id>" + c.sectionId + "</Id>" +
                    "<Name>" + escapeXml(c.title) + "</Name>" +
                    "<Properties>"
            // The cast throws ClassCastException if entries is not an ArrayList.
            for (p in c.entries as ArrayList<DisplayField>) {
                body += "<Property>" +
                        "<Code>" + escapeXml(p.key) + "</Code>" +
                        "<Name>" + escapeXml(p.name) + "</Name>" +
                        "<Value>" + escapeXml(p.value) + "</Value>" +
                        "<Unit>" + escapeXml(p.unit) + "</Unit>" +
                        "</Property>"
            }
            body += "</Properties>" +
                    "</OrderComponent>"
        }
        body += "</OrderComponents>"

        body += "</Action>"

        return body
    }

    /**
     * Uses toString, so a null value becomes the text null. The & is replaced first so that the
     * entities added by the later replacements are not escaped a second time.
     */
    private fun escapeXml(value: Any?): String {
        return value.toString()
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

}
