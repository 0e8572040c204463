package app.diary.model2

/**
 * A diary subject: its id, its place in the list and its text.
 */
class DateHeaderItem(val id: Int, val index: Int, val text: String) {

    override fun toString(): String = String.format("{ Id: %s, Index: %s, Text: %s }", id, index, text)
}
