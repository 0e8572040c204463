package app.list2;

import android.view.View;
import android.widget.TextView;

/**
 * Holder for patient summary rows; the adapter assigns the views after construction.
 */
public final class ConfigHolder extends BaseListHolder {
    public View infoButton;
    public View noteContainer;
    public TextView noteView;
    public TextView titleView;
    public TextView nameView;
    public TextView detailView;
    public TextView codeView;

    public ConfigHolder(View v) {
        super(v);
    }
}
