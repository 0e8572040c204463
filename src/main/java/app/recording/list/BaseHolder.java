/*
 * Common base holder for NoteAdapter's text and detail rows; it adds nothing to
 * RecyclerView.ViewHolder.
 */
package app.recording.list;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseHolder extends RecyclerView.ViewHolder {
    public BaseHolder(@NonNull View itemView) {
        super(itemView);
    }
}
