/*
 * Abstract base for RecyclerView view holders that only passes its item view to the superclass.
 */
package app.adapters.domain;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class FooterViewHolder extends RecyclerView.ViewHolder {
  public FooterViewHolder(View itemView) {
    super(itemView);
  }

}
