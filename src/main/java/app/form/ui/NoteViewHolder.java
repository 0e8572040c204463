package app.form.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Abstract with nothing beyond the constructor; it exists to be subclassed.
 */
public abstract class NoteViewHolder extends RecyclerView.ViewHolder {

  public NoteViewHolder(View view) {
    super(view);
  }

}
