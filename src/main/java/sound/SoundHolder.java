package sound;

import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * A sound pool with the one sound loaded into it.
 */
public final class SoundHolder {
    public SoundPool soundPool;
    public int soundId;

    public SoundHolder() {
        this.soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
                .build();
    }
}
