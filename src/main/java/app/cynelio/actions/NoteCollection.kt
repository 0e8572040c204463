package app.cynelio.actions

import app.cynelio.listeners2.ActionMode
import app.cynelio.listeners2.TimeChangePolicy
import app.cynelio.listeners2.ValueChangePolicy
import app.model.display.CaptionedField
import app.model.display.DisplayField
import app.model.display.Section
import app.model.Note

/**
 * An action about to be performed on an order: its mode, the name of the witness who confirmed
 * it, and the order's fields, sections, alerts and change policies as the action screen shows them.
 */
class NoteCollection(var mode: ActionMode) {
    var text: String = ""
    val properties = ArrayList<CaptionedField>()
    val readOnlyFields = ArrayList<DisplayField>()
    val sections = ArrayList<Section>()
    val valuesByKey = LinkedHashMap<String, Any>()
    var modified = false
    var readOnly = false
    var valueChangePolicy = ValueChangePolicy.NO
    var timeChangePolicy = TimeChangePolicy.NO
    /** The notes sent with the action, by note id; a note added under a taken id replaces it. */
    val notes = LinkedHashMap<Int, Note>()

    fun add(note: Note) {
        notes[note.id] = note
    }

    fun hasChangedProperties(): Boolean = properties.any { it.isChanged }

    /** Puts every editable property back to its value from the order. */
    fun reset() {
        for (property in properties) {
            property.caption = property.value
        }
    }

    override fun toString(): String = String.format("{mode: %s, properties: %s}", mode, properties)
}
