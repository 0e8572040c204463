package app.events;

/**
 * What the voice notes module counts for the analytics: notes added, deleted and listened to.
 */
public enum VoiceNoteEvent {
    NOTE_ADDED,
    NOTE_DELETED,
    NOTE_LISTENED_FIRST_TIME,
    NOTE_LISTENED_TO_END
}
