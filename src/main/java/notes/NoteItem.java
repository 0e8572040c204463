package notes;

/**
 * One tag of a patient's item: its text and the patient it belongs to.
 */
public final class NoteItem {
    public String text = "";
    public String patientId = "";

    @Override
    public String toString() {
        return String.format("{ Text: %s, PatientId: %s }", this.text, this.patientId);
    }
}
