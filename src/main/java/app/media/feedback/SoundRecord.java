package app.media.feedback;

/**
 * A sound that is playing: the stream SoundPool started for it.
 */
final public class SoundRecord {
    public int streamId = 0; // Returned by SoundPool.play
}
