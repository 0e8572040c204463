/*
 * Maps player dialog buttons to player calls by action code: 0 clears the player and closes the
 * dialog, 1 and 2 toggle play and pause, 3 prepares the player, 4 skips back 10000 and any other
 * value skips forward 10000. Player calls are skipped when the dialog has no player yet, but
 * closing and preparing still run.
 */
package app.dataset.details;

import android.view.View;

import com.dorsaza.commonlib.ui.UMSMediaPlayerWithSB;

public final  class PlayerControlClickListener implements View.OnClickListener {
    public final int action;
    public final AudioPlayerDialog playerDialog;

    public PlayerControlClickListener(AudioPlayerDialog playerDialog3, int action) {
        this.action = action;
        this.playerDialog = playerDialog3;
    }

    @Override
    public void onClick(View v) {

        int i = this.action;

        switch (i) {
            // Default covers every code outside 0 to 4.
            default: {
                if (this.playerDialog.mediaPlayer != null) {
                    this.playerDialog.mediaPlayer.skipForward(10000);
                    return;
                }
                return;
            }
            case 1:{

                AudioPlayerDialog dialog = this.playerDialog;
                UMSMediaPlayerWithSB player = dialog.mediaPlayer;
                if (player != null) {
                    UMSMediaPlayerWithSB mediaPlayerWithSB = dialog.mediaPlayer;
                    boolean playing = mediaPlayerWithSB.isPlaying();
                    // Toggles on the player's current state and swaps the button to match: pausing
                    // shows the play button, and playing the media by name shows the pause button.
                    if (playing) {
                        dialog.mediaPlayer.pause();
                        dialog.showPlayButton();
                    } else {
                        dialog.mediaPlayer.play(dialog.media.name);
                        dialog.showPauseButton();
                    }

                    return;
                }

                return;
            }
            case 3:{
                // Runs even when no player exists yet.
                this.playerDialog.preparePlayer();
                return;
            }
            // Same toggle as action 1.
            case 2:
            {

                AudioPlayerDialog playerDialog = this.playerDialog;
                UMSMediaPlayerWithSB mediaPlayerWithSB3 = playerDialog.mediaPlayer;

                if (mediaPlayerWithSB3 != null) {
                    UMSMediaPlayerWithSB mediaPlayerWithSB2 = playerDialog.mediaPlayer;
                    boolean playing = mediaPlayerWithSB2.isPlaying();
                    if (playing) {
                        playerDialog.mediaPlayer.pause();
                        playerDialog.showPlayButton();
                    } else {
                        playerDialog.mediaPlayer.play(playerDialog.media.name);
                        playerDialog.showPauseButton();
                    }
                }
                return;
            }


            case 0:{

                AudioPlayerDialog playerDialog2 = this.playerDialog;


                UMSMediaPlayerWithSB player = playerDialog2.mediaPlayer;
                // The player is cleared only if present, but the dialog is dismissed either way.
                if (player != null) {
                    playerDialog2.mediaPlayer.clear();
                }
                playerDialog2.dismiss();
                return;
            }
            case 4:{
                if (this.playerDialog.mediaPlayer != null) {
                    this.playerDialog.mediaPlayer.skipBackward(10000);
                    return;
                }
                return;
            }


        }


    }
}
