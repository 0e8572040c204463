package app.voice.media;

/**
 * Told the path of the voice note file once its recorded parts have been joined.
 */
public interface RecordCompleteListener {
    void onRecordingFinished(String fileName);
}
