/*
 * Abstract RecyclerView view holder with no members beyond the forwarding constructor.
 */
package zentalin.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class GroupHolder extends RecyclerView.ViewHolder {
    public GroupHolder(View view) {
        super(view);
    }
}
