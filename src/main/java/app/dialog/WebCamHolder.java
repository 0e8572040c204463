package app.dialog;

import app.webcam.stream.MjpegStreamThread;
import com.dorsaza.app.digistatmobile.webcam.WebCamActivity;

/**
 * Ties a camera screen to the thread that streams its pictures, so either can stop the other.
 */
public final class WebCamHolder {
    public WebCamActivity activity;
    public MjpegStreamThread thread;
}
