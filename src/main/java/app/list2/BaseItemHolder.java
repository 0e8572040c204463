/*
 * Shared ViewHolder base for both dataset row holders, told apart by class.
 */
package app.list2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseItemHolder extends RecyclerView.ViewHolder {
    public BaseItemHolder(View itemView) {
        super(itemView);
    }
}
