package app.adapter2;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Abstract base view holder.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * Constructor which copies the {@code itemView} reference onto
     * the {@code itemView} field of the RecyclerView.ViewHolder it derivates from.
     *
     * @param itemView the item's root view.
     */
    public BaseViewHolder(@NonNull View itemView) {
        // The root view is kept by RecyclerView.ViewHolder; this class adds no state of its own.
        super(itemView);

    }
}
