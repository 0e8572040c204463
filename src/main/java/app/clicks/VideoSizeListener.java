/*
 * Resizes the webcam surface view when the player reports a new video size, so the video fills as
 * much of the screen as it can while keeping its aspect ratio. A zero video dimension, a missing
 * surface or a zero screen dimension leaves the layout unchanged. Otherwise the sizes are logged
 * and the computed width and height are written into the surface's layout params.
 */
package app.clicks;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import com.dorsaza.app.digistatmobile.webcam.WebCamActivity;

import app.archive.Logger2;

public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final WebCamActivity activity;

    public VideoSizeListener(WebCamActivity webCamActivity) {
        this.activity = webCamActivity;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i2) {
        int i3 = WebCamActivity.PAGE;
        WebCamActivity webCamActivity = this.activity;
        webCamActivity.getClass();
        if (i == 0 || i2 == 0 || webCamActivity.surfaceView == null) {
            return;
        }
        Point point = new Point(0, 0);
        webCamActivity.getWindowManager().getDefaultDisplay().getSize(point);
        if (point.x == 0 || point.y == 0) {
            return;
        }
        Logger2.verbose("WebCamActivity", String.format("Video width: %d, height: %d", Integer.valueOf(i), Integer.valueOf(i2)));
        Logger2.verbose("WebCamActivity", String.format("Screen width: %d, height: %d", Integer.valueOf(point.x), Integer.valueOf(point.y)));
        // fit the video's aspect ratio into the screen
        float f = (float) i / i2;
        int i4 = point.x;
        int i5 = point.y;
        float f2 = (float) i4 / i5;
        // The screen side that is too long is cut to the video ratio and truncated to int. E.g. a
        // 1280x720 video on a 1080x1920 screen gets 1080x607 (607.5 truncated), and 640x480 on
        // 1920x1080 gets 1440x1080. Equal ratios, e.g. 1280x720 on 1920x1080, keep the full
        // screen.
        if (f2 > f) {
            i4 = (int) (i5 * f);
        } else if (f2 < f) {
            i5 = (int) (i4 / f);
        }
        ViewGroup.LayoutParams layoutParams = webCamActivity.surfaceView.getLayoutParams();
        layoutParams.width = i4;
        layoutParams.height = i5;
        webCamActivity.surfaceView.setLayoutParams(layoutParams);
        Logger2.verbose("WebCamActivity", String.format("Final width: %d, height: %d", Integer.valueOf(i4), Integer.valueOf(i5)));
    }
}
