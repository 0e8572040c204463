package app.entries

/**
 * A named entry of an [EntryBuffer] with its nested entries, such as a capability and the
 * capabilities it grants.
 */
class Entry(var name: String) {
    val options = ArrayList<Entry>()
}
