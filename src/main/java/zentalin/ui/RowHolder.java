/*
 * Abstract RecyclerView view holder that only forwards the view it is given.
 */
package zentalin.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RowHolder extends RecyclerView.ViewHolder {
    public RowHolder(View view) {
        super(view);
    }
}
