/*
 * Runs one webcam screen action, picked by the action number. Actions 0 to 3 and any number
 * without its own case stop the stream, then show an alert with a message from a string resource
 * and a callback object that wraps this runnable. Actions 0, 3 and the default share the same
 * message but pass different callback types. Action 4 hides the progress bar and the volume
 * button, and action 5 releases the media player.
 */
package app.clicks;

import android.media.MediaPlayer;

import com.dorsaza.app.digistatmobile.webcam.WebCamActivity;

import app.fennelia.ui.DispatchListener;
import app.vitals.row.ActionCallback;
import app.vitals.row.CallbackHandler;

public final class WebCamActionRunnable implements Runnable {
    public final WebCamActivity activity;
    public final int action;

    public WebCamActionRunnable(WebCamActivity webCamActivity, int i) {
        this.action = i;
        this.activity = webCamActivity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                int i = WebCamActivity.PAGE;
                this.activity.stopStream();
                this.activity.connectionHelper.showAlert(this.activity.getString(2131952797), new DispatchListener(1, this));
                return;
            case 1:
                int i2 = WebCamActivity.PAGE;
                this.activity.stopStream();
                this.activity.connectionHelper.showAlert(this.activity.getString(2131952360), new ActionCallback(1, this));
                return;
            case 2:
                int i3 = WebCamActivity.PAGE;
                this.activity.stopStream();
                this.activity.connectionHelper.showAlert(this.activity.getString(2131952805), new CallbackHandler(1, this));
                return;
            case 3:
                int i4 = WebCamActivity.PAGE;
                this.activity.stopStream();
                this.activity.connectionHelper.showAlert(this.activity.getString(2131952797), new DispatchingCallback(0, this));
                return;
            case 4:
                // 8 is View.GONE, so both views are also removed from the layout, not just made
                // invisible.
                this.activity.progressBar.setVisibility(8);
                this.activity.volumeButton.setVisibility(8);
                return;
            case 5:
                MediaPlayer mediaPlayer = this.activity.mediaPlayer;
                // The field is cleared before release, so the activity no longer holds a released
                // player. With no player, the action does nothing.
                if (mediaPlayer != null) {
                    this.activity.mediaPlayer = null;
                    mediaPlayer.release();
                    return;
                }
                return;
            default:
                int i5 = WebCamActivity.PAGE;
                this.activity.stopStream();
                this.activity.connectionHelper.showAlert(this.activity.getString(2131952797), new MultiTypeHandler(0, this));
                return;
        }
    }
}
