package fennelia.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The base class of the detail view holders
 */
public abstract class BaseDetailViewHolder extends RecyclerView.ViewHolder {

    /**
     * Common type of the detail holders, such as DetailViewHolder.
     */
    public BaseDetailViewHolder(View view) {
        super(view);
    }
}
