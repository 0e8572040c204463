/*
 * Abstract base for placeholder rows in a RecyclerView that passes its view to the superclass and
 * adds no state of its own.
 */
package app.form.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemPlaceholderViewHolder extends RecyclerView.ViewHolder {

  public ItemPlaceholderViewHolder(View view) {
    super(view);
  }

}
