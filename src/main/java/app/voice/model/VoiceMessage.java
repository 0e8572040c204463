package app.voice.model;

/**
 * A voice message of a patient, named by its id and the file that holds its audio, and whether
 * it was listened to.
 */
public class VoiceMessage {
    public String id = "";
    public String patientId = "";
    public String fileName = "";
    public boolean listened = false;
}
