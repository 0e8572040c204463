/*
 * Base ViewHolder type for list rows; subclasses pass their row view through.
 */
package adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ListItemViewHolder extends RecyclerView.ViewHolder {
    public ListItemViewHolder(View itemView) {
        super(itemView);
    }
}
