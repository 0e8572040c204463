package app.voice.media;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import app.archive.Logger2;
import app.voice.VoiceRecordFragment;
import com.dorsaza.commonlib.exception.UMSError;

import java.util.List;

/**
 * One voice note's recording session. Each press of the record button records one part file
 * with {@link #recorder}; stopping adds the part to {@link #partPaths} and its length to
 * {@link #recordingTime}. The parts are joined into {@link #outputPath} when the note is saved.
 * While a part records, the progress listener hears the note's length every 250 ms.
 */
public class CountdownTimer {

    private static final int TICK_MS = 250;

    public VoiceRecordFragment completionListener;
    public MediaPlayerListener progressListener;
    public RecordErrorListener errorListener;

    public MediaRecorder recorder;
    public String outputPath;
    public String fileName;
    public List<String> partPaths;

    public boolean recording;
    /** When the part now recording started, in epoch milliseconds. */
    public long startTime;
    /** Milliseconds recorded in the finished parts. */
    public long recordingTime;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!recording) {
                Logger2.warn("e", "mShowProgress: not recording!");
                return;
            }
            handler.postDelayed(this, TICK_MS - (int) (System.currentTimeMillis() - startTime) % TICK_MS);
            if (progressListener != null) {
                progressListener.onMediaPlayerProgress((int) getElapsed());
            }
        }
    };

    /**
     * Milliseconds of the note so far: the finished parts and the part now recording.
     */
    public final long getElapsed() {
        return recording ? recordingTime + (System.currentTimeMillis() - startTime) : recordingTime;
    }

    /**
     * Stops and releases the recorder; a part written to its end joins the note.
     */
    public final void stopRecording() {
        if (!recording) {
            return;
        }
        handler.removeCallbacks(progressRunnable);
        long partTime = System.currentTimeMillis() - startTime;
        recording = false;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Logger2.error("e", "stopRecording: " + e.getMessage());
            recorder.release();
            if (errorListener != null) {
                errorListener.onError(new UMSError(e.getMessage() != null ? e.getMessage() : "recording failed"));
            }
            return;
        }
        recorder.release();
        partPaths.add(fileName);
        recordingTime += partTime;
        Logger2.verbose("e", "stopRecording: file name=" + fileName);
    }
}
