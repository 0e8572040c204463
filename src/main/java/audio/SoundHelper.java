package audio;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * Reads the length of notification sounds.
 */
public final class SoundHelper {
    private SoundHelper() {
    }

    /**
     * Returns the duration of the sound in milliseconds, or 0 when there is no sound or it cannot be read.
     */
    public static int getMediaDuration(Context context, Uri sound) {
        if (sound == null) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, sound);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
