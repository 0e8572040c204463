package app.list2;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder used to display generic rows into the list
 */
public abstract class BaseListHolder extends RecyclerView.ViewHolder {

    /**
     * Abstract base for generic list row holders. It only forwards the item view.
     */
    public BaseListHolder(@NonNull View itemView) {
        super(itemView);
    }
}
