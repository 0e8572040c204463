/*
 * View holder with a title and a value text view. Both stay null until ParamAdapter's
 * onCreateViewHolder assigns them after construction.
 */
package app.list;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class DetailHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView valueView;

    public DetailHolder(View view) {
        super(view);
    }
}
