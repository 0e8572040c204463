package media;

import android.content.Context;
import android.widget.Toast;

import app.archive.Logger2;

import com.dorsaza.app.digistatmobile.R;

/**
 * Tells the user that a media file could not be played.
 */
public final class MediaUtils {

    private MediaUtils() {
    }

    public static void reportPlaybackFailure(Context context, String path) {
        Logger2.warn("MediaUtils", "playback failed: " + path);
        if (context != null) {
            Toast.makeText(context, R.string.diary_audio_not_available, Toast.LENGTH_SHORT).show();
        }
    }
}
