/*
 * Couples a UMSMediaPlayer to a UMSSeekBar and relays the player's callbacks to one optional outer
 * listener. The constructor disables the seek bar and registers this object both as the player's
 * status listener and as the bar's user-seek listener, so player events move the bar and finished
 * drags move the player. The bar is enabled only after the media reports ready without error.
 * Progress callbacks update the bar on every call but reach the outer listener at most once per
 * whole second, tracked in mintLastUpdateSec and reset on seek, ready, stop and finish.
 */
package com.dorsaza.commonlib.ui;

import app.archive.Logger2;

import android.annotation.SuppressLint;

import com.dorsaza.commonlib.exception.UMSError;
import com.dorsaza.commonlib.media.IUMSMediaPlayStatus;
import com.dorsaza.commonlib.media.UMSMediaPlayer;

// Media Player ===============================================================================
@SuppressLint("DefaultLocale")
public class UMSMediaPlayerWithSB implements IUMSMediaPlayStatus, UMSSeekBar.IOnUserProgressChange {
	private static final String TAG = UMSMediaPlayerWithSB.class.getSimpleName();

	/**
	 * Created with this wrapper; init points its statusListener back here, so every player event
	 * passes through this class first.
	 */
	private final UMSMediaPlayer objUmsMediaPlayer = new UMSMediaPlayer();
	private UMSSeekBar mobjSeekBar;
	/**
	 * Optional; every forwarding call checks it for null, so events are dropped while it is unset.
	 */
	private IUMSMediaPlayStatus mobjMediaPlayStatusListener;

	/**
	 * Last whole second forwarded to the outer listener; -1 means nothing has been sent yet, so
	 * the next progress, even at 0 ms, gets through.
	 */
	private int mintLastUpdateSec = -1;

	public UMSMediaPlayerWithSB(UMSSeekBar seekBar) {
		mobjSeekBar = seekBar;
		// Kept disabled so the user cannot drag before the duration is known; onMediaReady enables
		// it on success.
		mobjSeekBar.setEnabled(false);

		init();
	}

	private void init() {
		objUmsMediaPlayer.statusListener = this;
		mobjSeekBar.setUserProgressChangeListener(this);
	}

	public void clear() {
		// Stops then resets the player; the seek bar's progress and listened offset are left
		// unchanged.
		objUmsMediaPlayer.stop();
		objUmsMediaPlayer.reset();
	}

	public int getDuration() {
		return objUmsMediaPlayer.duration;
	}

	public boolean isPlaying() {
		// Guards against the player not existing yet.
		return objUmsMediaPlayer.player != null && objUmsMediaPlayer.player.isPlaying();
	}

	/**
	 * <p>setup the media async
	 * @param strFile source for the media file
	 */
	public void loadFileAsync(String strFile) {
		mobjSeekBar.getContext();
		objUmsMediaPlayer.loadFile(strFile, "");
	}

	// Implement of IUMSMediaPlayStatus for UMSMediaPlayer ======================================
	@Override
	public void onMediaReady(UMSMediaPlayer sender, UMSError reason) {
		// On success this sets the bar's max to the duration, applies the start offset and enables
		// seeking; on failure it only logs, so the bar stays disabled and the outer listener gets
		// no onMediaReady.
		Logger2.verbose(TAG, String.format("onMediaReady: media length: %d, startOffset=%d, reason=%s",
				sender.duration,
				mobjSeekBar.getStartOffset(),
				reason)
		);

		// A new media starts a fresh throttle window.
		resetLastUpdate();

		if (reason == null) {
			mobjSeekBar.initialize(sender.duration);

			// start from the start offset
			if (mobjSeekBar.getStartOffset() > 0) {
				// Seeking to an offset equal to the full length would leave nothing to play, so it
				// rewinds to 0 and reports 0 to the listener instead.
				if (mobjSeekBar.getStartOffset() == sender.duration) {
					mobjSeekBar.setProgress(0);
					objUmsMediaPlayer.seekTo(0);

					if (mobjMediaPlayStatusListener != null) {
						mobjMediaPlayStatusListener.onPlaybackProgress(sender, 0);
					}
				} else {
					// initialize has already moved the bar to the offset; this moves the player to
					// match.
					objUmsMediaPlayer.seekTo(mobjSeekBar.getStartOffset());
				}
			}

			if (mobjMediaPlayStatusListener != null) {
				mobjMediaPlayStatusListener.onMediaReady(sender, null);
			}

			mobjSeekBar.setEnabled(true);
		} else {
			Logger2.error(TAG, "onMediaReady: ERROR: " + reason.message);
		}
	}

	@Override
	public void onPlaybackError(UMSMediaPlayer sender, UMSError reason) {
		Logger2.verbose(TAG, "onPlaybackError");

		if (mobjMediaPlayStatusListener != null) {
			mobjMediaPlayStatusListener.onPlaybackError(sender, reason);
		}
	}

	@Override
	public void onPlaybackFinished(UMSMediaPlayer sender, UMSError reason) {
		Logger2.verbose(TAG, "onPlaybackFinished");

		if (mobjMediaPlayStatusListener != null) {
			// Reports the full duration before the finish event so the listener's position ends at
			// the end, e.g. progress 60000 for a 60000 ms file.
			mobjMediaPlayStatusListener.onPlaybackProgress(sender, sender.duration);
			mobjMediaPlayStatusListener.onPlaybackFinished(sender, reason);
		}

		resetLastUpdate();
	}

	@Override
	public void onPlaybackProgress(UMSMediaPlayer sender, int elapsed) {
		Logger2.verbose(TAG, String.format("onPlaybackProgress:: current: %d, elapsed %d", objUmsMediaPlayer.player.getCurrentPosition(), elapsed));
		// The bar follows every tick; update also raises the listened offset, capped at the bar's
		// max.
		mobjSeekBar.update(elapsed);

		// Throttles by whole seconds: with the last forwarded second at 1, elapsed 1500 gives 1
		// and is dropped, while 2100 gives 2 and is forwarded.
		if (refreshLastUpdate(elapsed / 1000)) {
			Logger2.verbose(TAG, String.format("onPlaybackProgress:: media update: %d, ", mintLastUpdateSec));
			if (mobjMediaPlayStatusListener != null) {
				mobjMediaPlayStatusListener.onPlaybackProgress(sender, elapsed);
			}
		}
	}

	@Override
	public void onPlaybackStarted(UMSMediaPlayer sender, UMSError reason) {
		Logger2.verbose(TAG, "onPlaybackStarted");

		if (mobjMediaPlayStatusListener != null) {
			mobjMediaPlayStatusListener.onPlaybackStarted(sender, reason);
		}
	}

	@Override
	public void onPlaybackStopped(UMSMediaPlayer sender, UMSError reason) {
		Logger2.verbose(TAG, "onPlaybackStopped");

		if (mobjMediaPlayStatusListener != null) {
			// Sends the stop position before the stop event so the listener ends on the actual
			// position.
			mobjMediaPlayStatusListener.onPlaybackProgress(sender, sender.player.getCurrentPosition());
			mobjMediaPlayStatusListener.onPlaybackStopped(sender, reason);
		}

		resetLastUpdate();
	}
	// ==========================================================================================
	// ## UMSSeekBar interface
	@Override
	public void onUserProgressChange(int progress) {
		// Called when a drag ends on a new value; going through seekTo resets the throttle and
		// makes the player follow the bar.
		seekTo(progress);
	}
	// ..........................................................................................
	// ## internal: for throttling message to UI
	public boolean refreshLastUpdate(int value) {
		// Returns true only when the second strictly grows, so repeated or backward values are
		// suppressed until resetLastUpdate.
		if (value > mintLastUpdateSec) {
			mintLastUpdateSec = value;
			return true;
		} else {
			return false;
		}
	}

	public void resetLastUpdate() {
		mintLastUpdateSec = -1;
	}
	// --------------------------------------------------------------------------------------------
	public void pause() {
		// Does nothing unless something is playing.
		if(objUmsMediaPlayer.player != null && objUmsMediaPlayer.player.isPlaying()) {
			objUmsMediaPlayer.player.pause();

			if(objUmsMediaPlayer.statusListener != null) {
				// statusListener is this object, so this runs onPlaybackProgress above, moving the
				// bar and possibly forwarding; the next block then forwards the position to the
				// outer listener without throttling.
				objUmsMediaPlayer.statusListener.onPlaybackProgress(objUmsMediaPlayer, objUmsMediaPlayer.player.getCurrentPosition());
			}

			if(mobjMediaPlayStatusListener != null) {
				mobjMediaPlayStatusListener.onPlaybackProgress(objUmsMediaPlayer, objUmsMediaPlayer.player.getCurrentPosition());
			}
		}
	}

	public void play(final String strMediaFile) {
		objUmsMediaPlayer.play(strMediaFile);
	}

	public void restart() {
		seekTo(0);
	}

	public void seekTo(int progress) {
		// Cleared so the first progress after the seek is forwarded even if its second is lower
		// than before.
		resetLastUpdate();

		mobjSeekBar.safeUpdate(progress);

		// Seeks to the bar's value, not the requested one, so a strict-mode clamp also limits the
		// player: with 30000 ms listened, a request for 45000 seeks to 30000.
		objUmsMediaPlayer.seekTo(mobjSeekBar.getProgress());
	}

	public void setMediaPlayStatusListener(IUMSMediaPlayStatus listener) {
		mobjMediaPlayStatusListener = listener;
	}

	/**
	 * <p>skip backward for some milliseconds in the media
	 * @param milliseconds amount of time to skip
	 */
	public void skipBackward(int milliseconds) {
		// Needs an existing player; the computed target may be negative, and the player then
		// receives whatever value the bar holds.
		seekTo(objUmsMediaPlayer.player.getCurrentPosition() - milliseconds);
	}

	/**
	 * <p>skip forward for some milliseconds in the media
	 * @param milliseconds amount of time to skip
	 */
	public void skipForward(int milliseconds) {
		final int intCurrentPos = objUmsMediaPlayer.player.getCurrentPosition() + milliseconds;

		seekTo(intCurrentPos);

		// Stops the player once the jump reaches or passes the end, e.g. position 58000 plus 5000
		// against a 60000 duration.
		if (intCurrentPos >= objUmsMediaPlayer.duration) {
			objUmsMediaPlayer.stop();
		}
	}
}
