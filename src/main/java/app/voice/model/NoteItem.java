package app.voice.model;

/**
 * A voice note named by its id and the patient it belongs to, as the server lists unlistened and
 * deleted notes.
 */
public class NoteItem {
    public String id = "";
    public String patientId = "";
}
