package app.voice.data;

/**
 * The voice note being recorded: the patient it is for, its subject, how long it stays valid
 * (in minutes) and its length once recorded.
 */
public final class NoteData {
    public int id;
    public String uuid = "";
    public String subject = "";
    public String validity = "";
    public String patientSubject = "";
    public String patientBody = "";
    public String patientCodes = "";
    public boolean urgent;
    public boolean checked;
    public int status;
    public int duration;

    public final boolean isValid() {
        return this.duration > 0 && this.subject != null && !this.subject.isEmpty() && this.validity != null && !this.validity.isEmpty();
    }

    @Override public final String toString() {
        return String.format("{id: %d, uuid: %s, subject: %s, validity: %s, urgent: %s, duration: %d}", this.id, this.uuid, this.subject, this.validity, this.urgent, this.duration);
    }
}
