package app.adapter2;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Abstract item view holder.
 */
public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Constructor which copies the {@code itemView} reference onto
     * the {@code itemView} field of the RecyclerView.ViewHolder it derivates from.
     *
     * @param itemView the item's root view.
     */
    public ItemViewHolder(@NonNull View itemView) {
        // Adds nothing beyond the stored root view; being abstract, it must be subclassed to use.
        super(itemView);

    }
}
