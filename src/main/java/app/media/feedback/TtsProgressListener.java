/*
 * Progress listener that TtsEngine attaches once the language is set; it keeps its owning engine,
 * but each callback body is empty.
 */
package app.media.feedback;

import android.speech.tts.UtteranceProgressListener;

// Utterance progress is not tracked
public final class TtsProgressListener extends UtteranceProgressListener {
    public final TtsEngine owner;

    public TtsProgressListener(TtsEngine v) { owner = v; }

    @Override
    public final void onStart(final String id) {
    }
    @Override
    public final void onDone(final String id) {
    }
    @Override
    public final void onError(final String id) {
    }
}
