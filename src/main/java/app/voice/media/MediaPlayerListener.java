package app.voice.media;

/**
 * Told how long the current voice note has been recording, a few times a second.
 */
public interface MediaPlayerListener {
    void onMediaPlayerProgress(int progressMs);
}
