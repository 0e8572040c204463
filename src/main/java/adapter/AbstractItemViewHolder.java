/*
 * Abstract RecyclerView holder base whose constructor only hands the item view upward.
 */
package adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractItemViewHolder extends RecyclerView.ViewHolder {
    public AbstractItemViewHolder(View view) {

        super(view);
    }
}
