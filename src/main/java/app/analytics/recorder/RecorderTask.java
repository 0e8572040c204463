/*
 * Runs one of two background jobs, chosen by the constructor and stored in mode. Mode 0 drains an
 * event storage into an uploader and is started by EventRecorder.cancel. Mode 1 joins the part
 * files listed by a voice CountdownTimer into its output path, then onPostExecute, on the main
 * thread, hands that path to the fragment. target and payload are typed per mode, so each branch
 * casts them back.
 */
package app.analytics.recorder;

import android.os.AsyncTask;

import analytics.AnalyticsUploader;
import app.archive.Logger2;
import app.voice.VoiceRecordFragment;
import app.voice.media.CountdownTimer;
import storage.EventStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Locale;

public final class RecorderTask extends AsyncTask<Void, Void, Void> {

    /**
     * 0 for upload, 1 for merge, set only by the constructors.
     */
    public final int mode;
    // the event storage in mode 0, a weak reference to the timer in mode 1
    public final Object target;
    public final Object payload;

    public RecorderTask(EventStorage target, AnalyticsUploader uploader) {
        this.mode = 0;
        this.target = target;
        this.payload = uploader;
    }

    public RecorderTask(CountdownTimer target, VoiceRecordFragment payload) {
        this.mode = 1;
        // Kept as a weak reference so the task does not hold the timer in memory.
        this.target = new WeakReference<>(target);
        this.payload = payload;
    }

    @Override
    public Void doInBackground(Void... contexts) {
        switch (mode) {
            case 0:
                EventStorage storage = (EventStorage) target;
                AnalyticsUploader uploader = (AnalyticsUploader) payload;
                try {
                    // A null uploader or no connection logs a warning and leaves the stored events
                    // in place.
                    if (uploader != null && uploader.checkConnection()) {
                        while (!storage.isEmpty()) {
                            uploader.sendCollections(storage.nextBatch());
                        }
                    } else {
                        Logger2.warn("d", "EventRecorder:: analytics cannot communicate");
                    }
                }
                catch (Throwable e) {
                    // Throwable is caught, so any failure while sending ends the task with a log
                    // line instead of an exception.
                    Logger2.error("d", "EventRecorder:: UploaderTask:: " + e.getMessage());
                }
                return null;
            default:
                Logger2.verbose("e", "doInBackground");
                CountdownTimer timer1 = (CountdownTimer) ((WeakReference) target).get();
                File file = new File(timer1.outputPath);
                long start = System.currentTimeMillis();
                try {
                    // FileOutputStream truncates any existing file at outputPath.
                    DataOutputStream output = new DataOutputStream(new FileOutputStream(file));
                    try {
                    Iterator iterator = timer1.partPaths.iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        String path = (String) iterator.next();
                        InputStream input = new DataInputStream(new FileInputStream(new File(path)));
                        try {
                        // every part after the first is appended without its first 6 bytes
                        if (index > 0) {
                            for (int skipped = 0; skipped < 6; skipped++) {
                                input.read();
                            }
                        }
                        // Copies byte by byte until end of stream: parts of 100 and 50 bytes give
                        // a 144-byte output.
                        for (int read = input.read(); read != -1; read = input.read()) {
                            output.write((byte) read);
                        }
                        } finally {
                            input.close();
                        }
                        index++;
                    }
                    } finally {
                        output.close();
                    }
                } catch (FileNotFoundException e) {
                    // I/O errors are printed and the task still returns, so onPostExecute runs
                    // with whatever was written.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                long end = System.currentTimeMillis();
                // The elapsed value is in milliseconds.
                Logger2.debug("e", String.format(Locale.getDefault(), "doMerge: elapsed %d ,s", end - start));

                return null;
        }
    }

    @Override
    public void onPostExecute(Void result) {
        switch (mode) {
            case 1:
                super.onPostExecute(result);
                Logger2.verbose("e", "onPostExecute");
                VoiceRecordFragment fragment = (VoiceRecordFragment) payload;
                // Only mode 1 reports back, passing the merged file's path.
                if (fragment != null) {
                    fragment.onRecordingFinished(((CountdownTimer) ((WeakReference) target).get()).outputPath);
                }
                return;

            default:
                super.onPostExecute(result);
        }
    }
}
