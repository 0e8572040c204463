package app.adapter2;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Abstract section view holder.
 */
public abstract class SectionViewHolder extends RecyclerView.ViewHolder {

    /**
     * Constructor which copies the {@code view} reference onto
     * the {@code itemView} field of the RecyclerView.ViewHolder it derivates from.
     *
     * @param view the section's root view.
     */
    public SectionViewHolder(@NonNull View view) {
        // Adds nothing beyond the stored root view; being abstract, it must be subclassed to use.
        super(view);

    }
}
