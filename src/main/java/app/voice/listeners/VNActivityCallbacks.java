/*
 * Callbacks a voice-note screen exposes for validity, recording state, refresh, the
 * physical-delete flag and the unlistened count.
 */
package app.voice.listeners;

import app.modules2.ModuleEventListener;

public interface VNActivityCallbacks extends ModuleEventListener {
    void setValidity(int validity);
    void setRecording(boolean recording);
    void refresh();
    void setPhysicalDelete(boolean enabled);
    void setUnlistenedCount(int count);
}
