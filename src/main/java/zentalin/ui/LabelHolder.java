/*
 * Abstract RecyclerView view holder with no fields, only a constructor forwarding the view.
 */
package zentalin.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class LabelHolder extends RecyclerView.ViewHolder {
    public LabelHolder(View view) {
        super(view);
    }
}
