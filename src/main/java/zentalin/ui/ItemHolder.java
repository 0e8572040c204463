/*
 * Abstract view holder; PriorityClickListener casts instances of it to FormulaViewHolder.
 */
package zentalin.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemHolder extends RecyclerView.ViewHolder {
    public ItemHolder(View view) {
        super(view);
    }
}
