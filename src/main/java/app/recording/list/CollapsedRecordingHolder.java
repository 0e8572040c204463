/*
 * Holder for recording rows whose item is not expanded; it uses only RecordingHolder's shared
 * fields.
 */
package app.recording.list;

import android.view.View;

import androidx.annotation.NonNull;

public final class CollapsedRecordingHolder extends RecordingHolder {
    public CollapsedRecordingHolder(@NonNull View itemView) {
        super(itemView);
    }
}
