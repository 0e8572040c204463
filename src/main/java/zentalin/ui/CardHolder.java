/*
 * Abstract RecyclerView view holder that adds nothing to the item view it wraps.
 */
package zentalin.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CardHolder extends RecyclerView.ViewHolder {
    public CardHolder(View view) {
        super(view);
    }
}
