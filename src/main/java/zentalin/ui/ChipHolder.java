/*
 * Abstract RecyclerView view holder whose constructor only forwards the item view.
 */
package zentalin.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ChipHolder extends RecyclerView.ViewHolder {
    public ChipHolder(View view) {
        super(view);
    }
}
