package notes

import app.model.display.DisplayField

/**
 * A group of notes on an order, such as an alert: the order properties it refers to and its text
 * fields by key, in the order they came.
 */
class NoteCollection {
    val properties = ArrayList<DisplayField>()
    val fieldMap = LinkedHashMap<String, Field>()

    /** When the group was raised, in epoch seconds; -1 while unknown. */
    var time: Long = -1

    /** One text field of the group. */
    class Field(var text: String)
}
