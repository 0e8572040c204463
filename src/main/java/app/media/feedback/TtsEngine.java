/*
 * Owns an optional TextToSpeech instance and configures it when initialisation completes. On
 * success it sets the device default locale and attaches the progress listener. On a failed
 * status, missing or unsupported language data, or any exception, it tears the engine down so that
 * tts becomes null.
 */
package app.media.feedback;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import app.archive.Logger2;
import app.dialog.ContextHolderBase;

import java.util.Locale;

public final class TtsEngine extends ContextHolderBase implements TextToSpeech.OnInitListener {
    public TextToSpeech tts = null;
    public TtsProgressListener progressListener;

    public TtsEngine(Context context) {
        super(context);
    }

    /**
     * The null check makes repeated calls harmless, and clearing the field marks the engine as
     * unavailable.
     */
    public final void shutdownTts() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    @Override
    public final void onInit(int status) {
        int r;

        if (status == TextToSpeech.SUCCESS) {
            try {
                r = tts.setLanguage(Locale.getDefault());
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    shutdownTts();
                } else {
                    tts.setOnUtteranceProgressListener(progressListener);
                }
            } catch (Exception ex) {
                shutdownTts();
                Logger2.error("f", ex.getMessage());
            }
        } else {
            shutdownTts();
        }
    }
}
