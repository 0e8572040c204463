/*
 * Handles the clicks of an audio player dialog, one listener per button, with the action picked by
 * the id given at construction. Id 0 clears the player and dismisses the dialog. Ids 1 and 2
 * toggle playback and swap the play and pause buttons. Id 3 reloads the audio, id 4 skips backward
 * and any other id skips forward. All of these act on the dialog's shared mediaPlayer field.
 */
package app.diary.dialogs;

import android.view.View;

import com.dorsaza.commonlib.ui.UMSMediaPlayerWithSB;

/**
 * Apart from id 3, every action first checks mediaPlayer for null. A null player makes ids 1, 2, 4
 * and the default do nothing, while id 0 still dismisses.
 */
public final class MediaPlayerClickListener implements View.OnClickListener {
    public final int actionId;
    public final AudioPlayerDialog playerDialog;

    public MediaPlayerClickListener(AudioPlayerDialog audioPlayerDialog, int i) {
        this.actionId = i;
        this.playerDialog = audioPlayerDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.actionId) {
            case 0: {
                AudioPlayerDialog audioPlayerDialog = this.playerDialog;
                UMSMediaPlayerWithSB mediaPlayer = audioPlayerDialog.mediaPlayer;
                if (mediaPlayer != null) {
                    // The player is cleared before dismiss, so its state is released even when the
                    // dialog goes away.
                    mediaPlayer.clear();
                }
                audioPlayerDialog.dismiss();
                return;
            }
            case 1: {
                // Toggles between pause and play
                AudioPlayerDialog audioPlayerDialog2 = this.playerDialog;
                UMSMediaPlayerWithSB mediaPlayer = audioPlayerDialog2.mediaPlayer;
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        audioPlayerDialog2.showPlayButton();
                    } else {
                        // Playing needs audioMedia to be set, because its file path is passed to
                        // play on every resume.
                        mediaPlayer.play(audioPlayerDialog2.audioMedia.getFilePath());
                        audioPlayerDialog2.showPauseButton();
                    }
                }
                return;
            }
            // Id 2 runs exactly the same toggle as id 1, so two different views can share the
            // play/pause behaviour.
            case 2: {
                AudioPlayerDialog audioPlayerDialog3 = this.playerDialog;
                UMSMediaPlayerWithSB mediaPlayer = audioPlayerDialog3.mediaPlayer;
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        audioPlayerDialog3.showPlayButton();
                    } else {
                        mediaPlayer.play(audioPlayerDialog3.audioMedia.getFilePath());
                        audioPlayerDialog3.showPauseButton();
                    }
                }
                return;
            }
            case 3:
                // loadAudio is called without checking mediaPlayer, unlike the other actions.
                this.playerDialog.loadAudio();
                return;
            case 4: {
                AudioPlayerDialog audioPlayerDialog4 = this.playerDialog;
                UMSMediaPlayerWithSB mediaPlayer = audioPlayerDialog4.mediaPlayer;
                if (mediaPlayer != null) {
                    // Both skip directions pass the same amount, 10000, so backward and forward
                    // steps are symmetric.
                    mediaPlayer.skipBackward(10000);
                }
                return;
            }
            default: {
                AudioPlayerDialog audioPlayerDialog5 = this.playerDialog;
                UMSMediaPlayerWithSB mediaPlayer = audioPlayerDialog5.mediaPlayer;
                if (mediaPlayer != null) {
                    mediaPlayer.skipForward(10000);
                }
                return;
            }
        }
    }
}
