package app.form.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Abstract and adds no state or behaviour to ViewHolder itself.
 */
public abstract class NoteFooterViewHolder extends RecyclerView.ViewHolder {

  public NoteFooterViewHolder(View view) {
    super(view);
  }

}
