/*
 * Abstract base for RecyclerView view holders that only passes its item view to the superclass.
 */
package app.adapters.domain;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class GroupViewHolder extends RecyclerView.ViewHolder {
  public GroupViewHolder(View itemView) {
    super(itemView);
  }
}
