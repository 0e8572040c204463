package app.model

/**
 * A note on an order action: its code, as the server numbers the note kinds, and its text.
 */
class Note(@JvmField var id: Int, @JvmField var text: String) {
    override fun toString(): String = String.format("{id=%d, text=%s}", id, text)
}
