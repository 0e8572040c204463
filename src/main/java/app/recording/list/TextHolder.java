/*
 * Holder for NoteAdapter's text rows; onCreateViewHolder sets text after construction.
 */
package app.recording.list;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

public final class TextHolder extends BaseHolder {
    public TextView text;

    public TextHolder(@NonNull View inflate) {
        super(inflate);
    }
}
