package app.voice.model;

/**
 * A recorded voice message of a patient: its subject, author, audio file, length and how far it
 * has been listened to.
 */
public class VoiceMessage extends NoteItem {
    public boolean isPrivate;
    public String subject = "";
    public int duration;
    public int maxCursorPosition;
    public int lastCursorPosition;
    public boolean listened = false;
    public String authorId = "";
    public String authorName = "";
    public long dateTimeCreated;
    public String fileName = "";
    public boolean flagged = false;
}
