/*
 * Caches the widgets of one EventListAdapter row and is stored as the row's tag; secondaryText is
 * left null for rows inflated outside compact mode.
 */
package fennelia.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class RowViews {
    public View root;                // "rl_event_row"=2131296453
    public ImageView iconView;     // "imgIcon"=2131296695
    public TextView primaryText;  // "tvNameDevice"=2131296696
    public TextView secondaryText;// "tvTimeStamp"=2131297293
    public ImageView statusIcon;   // "imgActivity"=2131297206
    public ImageView actionIcon;   // "imgSnap"=2131297204
    public ImageView chevron;      // "imgArrow"=2131297207
}
