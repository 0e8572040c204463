/*
 * Abstract view holder base that only hands its item view to RecyclerView.ViewHolder.
 */
package zentalin.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class HeaderHolder extends RecyclerView.ViewHolder {
    public HeaderHolder(View view) {
        super(view);
    }
}
