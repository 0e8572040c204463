/*
 * Wraps a single Android MediaPlayer and reports its lifecycle through statusListener. loadFile
 * releases any previous player, builds a new one and prepares it asynchronously. onPrepared then
 * records the length in duration and signals readiness. play needs a non-null player, so it
 * belongs after that signal; it starts playback and runs progressUpdater once. On completion the
 * full length is reported as final progress, then the finish, and the player is released, so the
 * next playback needs another loadFile. Native errors are reported and marked handled; formatTime
 * is an independent helper.
 */
package com.dorsaza.commonlib.media;

import app.backpress.MediaProgressRunnable;

import app.archive.Logger2;

import app.collections.ViewUtils;

import android.media.MediaPlayer;

import com.dorsaza.commonlib.exception.UMSError;

import java.io.File;
import java.util.Locale;

public final class UMSMediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    public MediaPlayer player = null;
    public IUMSMediaPlayStatus statusListener = null;
    public String tag = "";
    public int duration = 0;
    public final MediaProgressRunnable progressUpdater = new MediaProgressRunnable(this);

    /**
     * Truncates to whole seconds and adds the hour field only when it is non-zero. For example,
     * 3,725,000 ms gives 3725 s, which is 1 h, 2 min and 5 s, so "1:02:05". 125,000 ms gives
     * "02:05". Hours are not capped, and negative input yields negative fields.
     */
    public static String formatTime(long milliSeconds) {
        int totalSeconds = (int) (milliSeconds / 1000);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Only one native player lives at a time because the old one is stopped and released first. A
     * missing file is only warned about and setup still runs. Any exception from setup reaches
     * onMediaReady with an error instead of propagating, and tag is assigned only if every step
     * succeeded.
     */
    public void loadFile(final String filePath, final String name) {
        if (this.player != null) {
            Logger2.verbose(LOG_TAG, "loadFileAsync: stopping..");
            stop();
            reset();
        }

        File fFile = new File(filePath);
        if (fFile.exists()) {
            Logger2.debug(LOG_TAG, String.format(Locale.getDefault(), "loadFileAsync: size: %d Kb, file: %s", fFile.length() / 1000, filePath));
        } else {
            ViewUtils.warn("loadFileAsync: WARN: file not found: ", filePath, LOG_TAG);
        }

        try {
            this.player = new MediaPlayer();
            this.player.setDataSource(filePath);
            this.player.setOnCompletionListener(this);
            this.player.setOnPreparedListener(this);
            this.player.setOnErrorListener(this);
            this.player.setLooping(false);
            // Returns at once; preparation finishes later in onPrepared, or in onError if it
            // fails.
            this.player.prepareAsync();
            this.tag = name;

        } catch (Exception ex) {
            ex.printStackTrace();
            if (statusListener != null) {
                statusListener.onMediaReady(this, new UMSError(ex.getMessage()));
            }
        }
    }

    /**
     * Throws NullPointerException when no player is loaded, or after completion or reset has
     * cleared it. The listener hears onPlaybackStarted before tag is updated to name.
     */
    public void play(String name) {
        this.player.start();
        Logger2.verbose(LOG_TAG, String.format(Locale.getDefault(), "play from %dms", player.getCurrentPosition()));

        if (statusListener != null) {
            statusListener.onPlaybackStarted(this, null);
        }

        this.tag = name;

        // run() is called directly on the caller's thread rather than posted.
        this.progressUpdater.run();

    }

    /**
     * Frees the native player and nulls the field; a second call just logs and returns.
     */
    public void reset() {
        Logger2.verbose(LOG_TAG, String.format("reset: mediaPlayer=%s", this.player));
        if (this.player == null) {
            return;
        }
        this.player.reset();
        this.player.release();
        this.player = null;
    }

    /**
     * val is a position in milliseconds. MediaPlayer.seekTo is asynchronous, so the position
     * reported straight after it may not yet equal val.
     */
    public void seekTo(int val) {
        if (this.player == null) {
            return;
        }
        Logger2.debug(LOG_TAG, String.format(Locale.getDefault(), "seekTo:: val: %d", val));
        this.player.seekTo(val);
        int currentPosition = player.getCurrentPosition();
        if (statusListener != null) {
            statusListener.onPlaybackProgress(this, currentPosition);
        }
    }

    /**
     * Acts only while playing: a prepared or paused player is left as is and no onPlaybackStopped
     * is sent. It never releases the player; reset does that.
     */
    public void stop() {
        Logger2.verbose(LOG_TAG, String.format("clear: mediaPlayer=%s", this.player));
        if (this.player == null) {
            return;
        }

        if (player.isPlaying()) {
            player.stop();
            if (statusListener != null) {
                statusListener.onPlaybackStopped(this, null);
            }
        }
    }

    // ----------------------------------------------------------------------------------------//
    // ---------------------------------- Listeners -----------------------------------------//
    // ----------------------------------------------------------------------------------------//

    @Override
    public void onCompletion(MediaPlayer player) {
        // Ignores a completion that arrives after reset has already nulled the field.
        if (this.player == null) {
            return;
        }

        // This local shadows the duration field. Reporting the full length as the last progress
        // value lets listeners reach the end exactly.
        int duration = player.getDuration();

        Logger2.debug(LOG_TAG, String.format(Locale.getDefault(), "onCompletion:: current: %d", player.getCurrentPosition()));

        if (statusListener != null) {
            statusListener.onPlaybackProgress(this, duration);
        }

        if (statusListener != null) {
            statusListener.onPlaybackFinished(this, null);
        }

        // After completion isPlaying is false, so stop sends no stopped event; reset then releases
        // the player and sets the field to null.
        stop();
        reset();
    }


    @Override
    public void onPrepared(MediaPlayer player) {
        // Duration is in milliseconds and stays in the field after the player is released.
        this.duration = player.getDuration();
        Logger2.verbose(LOG_TAG, String.format("onPrepared: media length: %d", this.duration));

        if (statusListener != null) {
            statusListener.onMediaReady(this, null);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Logger2.warn(LOG_TAG, "onError");
        if (statusListener != null) {
            // Only the what code is included; extra is dropped.
            String err_message = String.format(Locale.getDefault(), "Error: %d", what);
            statusListener.onPlaybackError(this, new UMSError(err_message));
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion for it.
        return true;
    }

    private static final String LOG_TAG = "UMSMediaPlayer";
}
