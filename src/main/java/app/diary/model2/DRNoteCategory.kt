package app.diary.model2

/**
 * A note category as the filter panel shows it: id, place in the list, name and colour.
 */
class DRNoteCategory(val id: Int, val index: Int, val name: String, val color: String) {

    fun isValid(): Boolean = id > 0

    override fun toString(): String = String.format("{ Id: %s, Index: %s, Name: %s, Color: %s }", id, index, name, color)
}
