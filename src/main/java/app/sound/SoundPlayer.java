/*
 * Plays short named sounds through a SoundManager. The first constructor builds that manager
 * around the system AudioManager and a SoundPool of up to five streams. replaceSound plays a sound
 * only if its URI's last path segment is a key in the manager's sounds map. Streams that are
 * playing are recorded by caller-given name in the streams map, which replaceSound and stopSound
 * use to stop them. release frees the pool and detaches the context from both the manager and this
 * object. The two-argument constructor sets up no SoundManager.
 */
package app.sound;

import app.dialog.ContextHolderBase;

import app.media.feedback.SoundLoadListener;
import app.media.feedback.SoundManager;
import app.media.feedback.SoundRecord;

import app.archive.Logger2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;

import java.util.HashMap;

final public class SoundPlayer extends ContextHolderBase
{

    /**
     * Holds the SoundManager as a plain Object; each method casts it back.
     */
    public Object helper;

    public SoundPlayer(Context context)
    {
        super(context);

        helper = null;

        SoundManager soundManager = new SoundManager(context);
        // The chained assignment stores each new map in the manager and keeps a local reference
        // for the clears below.
        HashMap loadedSounds = soundManager.sounds = new HashMap<>();
        HashMap activeStreams = soundManager.streams = new HashMap<>();
        soundManager.audioManager = null;
        soundManager.soundPool = null;
        soundManager.pendingLoads = 0;
        // "audio" is the AudioManager system service name.
        soundManager.audioManager = (AudioManager) soundManager.getContext().getSystemService("audio");

        // notification usage, unknown content type
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(5).setContentType(0).build();
        SoundPool.Builder builder = new SoundPool.Builder();
        // At most five streams can play at once.
        builder.setAudioAttributes(attributes).setMaxStreams(5);
        soundManager.soundPool = builder.build();
        loadedSounds.clear();
        activeStreams.clear();
        // Load completions are reported to a SoundLoadListener that holds this manager.
        soundManager.soundPool.setOnLoadCompleteListener(new SoundLoadListener(soundManager));

        // Assigned last, so helper stays null if any setup step above throws.
        this.helper = soundManager;
    }

    public void release()
    {
        // Returns early when no SoundManager exists, as after the two-argument constructor.
        if (helper == null)
        {
            return;
        }

        SoundManager soundManager = (SoundManager)helper;
        soundManager.audioManager = null;
        SoundPool soundPool = soundManager.soundPool;
        if (soundPool != null)
        {
            soundPool.release();
            // Nulling the pool after releasing it makes a later release call skip this step.
            soundManager.soundPool = null;
        }

        soundManager.attachContext(null);
        attachContext( null);
    }

    public void loadNotificationSounds()
    {
        SoundManager soundManager = (SoundManager)helper;
        // The count matches the three loadSound calls below and is set before any of them starts.
        soundManager.pendingLoads = 3;
        Logger2.verbose("c", "InitHelperSounds: start");
        soundManager.loadSound(Uri.parse("android.resource://sounds.example/raw/vs_notif_audio"));
        soundManager.loadSound(Uri.parse("android.resource://sounds.example/raw/vn_notif_audio"));
        soundManager.loadSound(Uri.parse("android.resource://sounds.example/raw/bcma_notif_audio"));
    }

    public void replaceSound(Uri resourceURI, String soundName)
    {
        SoundManager soundManager = (SoundManager)helper;
        // Sounds are keyed by the URI's last path segment; for example, a URI ending in
        // raw/vs_notif_audio is looked up as vs_notif_audio, and an unknown key plays nothing.
        if (!soundManager.sounds.containsKey(resourceURI.getLastPathSegment()))
        {
            return;
        }

        // stop the stream already playing under this name before starting again
        HashMap activeStreams = soundManager.streams;
        if (activeStreams.containsKey(soundName))
        {
            soundManager.soundPool.stop(((SoundRecord) activeStreams.get(soundName)).streamId);
            activeStreams.remove(soundName);
        }
        soundManager.playSound(resourceURI, soundName);
    }

    /**
     * Unknown names are ignored, and the record is removed after stopping, so a repeated call does
     * nothing.
     */
    public void stopSound(String soundName)
    {
        SoundManager soundManager = (SoundManager)helper;
        HashMap activeStreams = soundManager.streams;
        if (activeStreams.containsKey(soundName))
        {
            soundManager.soundPool.stop(((SoundRecord) activeStreams.get(soundName)).streamId);
            activeStreams.remove(soundName);
        }
    }

    /**
     * Only the base class is initialised; helper keeps its default of null.
     */
    public SoundPlayer(Context context, int variant)
    {
        super(context);
    }

}
