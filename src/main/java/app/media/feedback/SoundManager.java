/*
 * Keeps a name-keyed table of SoundPool samples and plays them by name. loadSound loads a raw
 * resource named after a URI's last path segment, aliasSound registers a second name that shares
 * an already loaded sample, and playSound looks a sample up by the same kind of key and records
 * the stream it started. The sounds, streams, soundPool and audioManager fields must be assigned
 * before any of these methods run.
 */
package app.media.feedback;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;

import app.dialog.ContextHolderBase;
import app.util3.AppUtils;

import java.util.HashMap;

public final class SoundManager extends ContextHolderBase {
    /**
     * SoundLoadListener decrements this on each load completion; reaching zero marks the end of
     * sound initialisation.
     */
    public int pendingLoads;

    public AudioManager audioManager = null;
    public SoundPool soundPool = null;

    public static final int DEFAULT_FLAG = 0;

    public HashMap<String, SoundEntry> sounds;
    public HashMap<String, SoundRecord> streams;

    public SoundManager(Context context) {
        super(context);
    }

    /**
     * Does nothing if the base name was never registered, if the alias name is null or empty, or
     * if the alias already exists. Otherwise the alias reuses the base soundId with its own loop
     * count, and no new load takes place.
     */
    public final void aliasSound(Uri soundUri, Uri baseSound, int loops) {
        String baseName = baseSound.getLastPathSegment();
        SoundEntry baseEntry = sounds.get(baseName);
        if (baseEntry != null) {
            String aliasName = soundUri.getLastPathSegment();
            if (aliasName != null && !aliasName.isEmpty() && !sounds.containsKey(aliasName)) {
                SoundEntry aliasEntry = new SoundEntry();
                aliasEntry.soundId = baseEntry.soundId;

                AppUtils.getVideoDurationMs(getContext(), soundUri);

                aliasEntry.loops = loops;
                sounds.put(aliasName, aliasEntry);
            }
        }
    }
    public final void loadSound(Uri soundUri) {
        String soundKey = soundUri.getLastPathSegment();
        if (soundKey != null && !soundKey.isEmpty()) {
            if (!sounds.containsKey(soundKey)) {
                SoundEntry soundEntry = new SoundEntry();

                Resources r = getContext().getResources();
                String res = soundUri.getLastPathSegment();
                int resId  = r.getIdentifier(res, "raw", getContext().getPackageName());

                // Loads at priority 1; the returned id is stored at once, before SoundLoadListener
                // reports that the load is complete.
                soundEntry.soundId = soundPool.load(getContext(), resId, 1);

                AppUtils.getVideoDurationMs(getContext(), soundUri);

                soundEntry.loops = 0;
                sounds.put(soundKey, soundEntry);
            }
        }
    }

    public final void playSound(Uri uri, String originalKey) {
        int value = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

        SoundEntry entry = sounds.get(uri.getLastPathSegment());
        // The URI's last segment must already be registered through loadSound or aliasSound. The
        // sample plays at full left and right volume, priority 1 and normal rate, with entry.loops
        // as the SoundPool loop count.
        int stream = soundPool.play(entry.soundId, 1, 1, 1, entry.loops, 1);
        // A stream id of 0 means play failed, so only started streams are recorded; a repeated
        // originalKey replaces the earlier record.
        if (stream > 0) {
            SoundRecord record = new SoundRecord();
            record.streamId = stream;
            streams.put(originalKey, record);
        }
    }
}
