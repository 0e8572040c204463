/*
 * Abstract RecyclerView view holder with no state beyond its item view.
 */
package app.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ListHolder extends RecyclerView.ViewHolder {
    public ListHolder(View view) {
        super(view);
    }
}
