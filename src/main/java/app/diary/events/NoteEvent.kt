package app.diary.events

/**
 * A diary note that the server reports as added, edited, deleted or marked relevant: its id, its
 * patient, its status, whether it is relevant and its clinical time.
 */
class NoteEvent {
    var id: Int = 0
    var patientId: String? = null
    var status: String? = null
    var relevant: Boolean = false
    var clinicalTs: Long = 0

    override fun toString(): String {
        return String.format("NoteEvent {id: %d, patientId: %s, status: %s, relevant: %s, clinicalTs: %d}",
            id, patientId, status, relevant, clinicalTs)
    }
}
