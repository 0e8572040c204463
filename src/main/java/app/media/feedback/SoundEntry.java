package app.media.feedback;

/**
 * An alias has the same soundId as its base sound; loops is passed to SoundPool.play.
 */
final public class SoundEntry {
    public int soundId = 0; // Assigned by SoundPool
    public int loops = 0;
}
