/*
 * View holder for SimpleAdapter rows. Its icon and three text views stay null until
 * SimpleAdapter's onCreateViewHolder assigns them.
 */
package app.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ThumbnailHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView nameView;
    public TextView statusView;
    public TextView detailView;

    public ThumbnailHolder(View view) {
        super(view);
    }
}
