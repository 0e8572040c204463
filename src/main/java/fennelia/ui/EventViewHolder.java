package fennelia.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A view holder of the widgets of a single row of {@linkplain DeviceEventsAdapter}
 */
public final class EventViewHolder extends RecyclerView.ViewHolder {

    public View statusContainer;
    public View rowBackground;
    public View moreButton;

    public ImageView leadingIcon;
    public ImageView typeIcon;
    public ImageView expandIcon;

    public TextView subtitleText;
    public TextView titleText;

    public View expandContainer;

    /**
     * The fields start null; onCreateViewHolder in DeviceEventsAdapter fills them right after
     * construction, before any bind.
     */
    public EventViewHolder(View view) {
        super(view);
    }
}
