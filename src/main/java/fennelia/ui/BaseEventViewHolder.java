package fennelia.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The base class of the event table view holders
 */
public abstract class BaseEventViewHolder extends RecyclerView.ViewHolder {

    /**
     * Common type of CompactViewHolder, ExpandedViewHolder and NestedListViewHolder.
     */
    public BaseEventViewHolder(View item) {
        super(item);
    }
}
