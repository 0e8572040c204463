package app.voice.media;

import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * A one-stream sound pool for the short signal that the voice note screen plays, and the id of
 * the sound loaded into it.
 */
public class SoundPlayer {

    public final SoundPool soundPool;
    public int soundId;

    public SoundPlayer() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        this.soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(1).build();
        this.soundId = 0;
    }
}
