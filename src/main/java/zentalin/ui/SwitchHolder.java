/*
 * Abstract RecyclerView view holder with no state, only a constructor passing the view upward.
 */
package zentalin.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SwitchHolder extends RecyclerView.ViewHolder {
    public SwitchHolder(View view) {
        super(view);
    }
}
