/*
 * Handles a MediaPlayer error on the webcam screen by showing a toast and closing the activity.
 * Returning false reports the error as unhandled, so MediaPlayer then calls its completion
 * listener if one is set.
 */
package app.clicks;

import android.media.MediaPlayer;

import com.dorsaza.app.digistatmobile.webcam.WebCamActivity;

import app.util.ToastUtils;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final WebCamActivity activity;

    public PlayerErrorListener(WebCamActivity webCamActivity) {
        this.activity = webCamActivity;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        WebCamActivity webCamActivity = this.activity;
        ToastUtils.showToast(webCamActivity, webCamActivity.getString(2131952050));
        this.activity.finish();
        return false;
    }
}
