/*
 * Plain holder whose five view fields are public and mutable. EntryAdapter.onCreateViewHolder
 * fills them by id right after construction, so they are null before that.
 */
package fennelia.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class EntryViewHolder extends RecyclerView.ViewHolder {
    public View actionArea;
    public ImageView leftIcon;
    public ImageView rightIcon;
    public TextView subtitleText;
    public TextView titleText;

    public EntryViewHolder(View view) {
        super(view);
    }
}
