package app.model

/**
 * Which notes of a BCMA order a server note list holds.
 */
enum class NotesType {
    BCMAGenericNotes,
    BCMAExecutionNotes,
    BCMAScanNotes
}
