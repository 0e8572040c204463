package app.voice.media;

import com.dorsaza.commonlib.exception.UMSError;

/**
 * Told when a part of a voice note can't be recorded to its end.
 */
public interface RecordErrorListener {
    void onError(UMSError error);
}
