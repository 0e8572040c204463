package app.voice.model;

/**
 * A recorded voice note: its subject, author, length and how far it has been listened to.
 */
public class NoteItem extends VoiceMessage {
    public boolean isPrivate;
    public String subject = "";
    public int duration;
    public int maxCursorPosition;
    public int lastCursorPosition;
    public boolean listened;
    public String authorId = "";
    public String authorName = "";
    public long dateTimeCreated;
}
