/*
 * Abstract RecyclerView.ViewHolder base that only passes the item view to the superclass.
 */
package fennelia.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractViewHolder extends RecyclerView.ViewHolder {
    public AbstractViewHolder(View view) {
        super(view);
    }
}
