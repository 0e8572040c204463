/*
 * Holder that caches header, badge and footer panels, three icons, two text views and a nested
 * RecyclerView by id in its constructor. listAdapter is the only field that is not final and is
 * not set here, so it stays null until something assigns it.
 */
package fennelia.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ListViewHolder extends BaseDetailViewHolder {
    public FormattedItemAdapter listAdapter;
    public final View headerPanel;
    public final View badgePanel;
    public final ImageView leftIcon;
    public final View footerPanel;
    public final ImageView rightIcon;
    public final ImageView statusIcon;
    public final TextView titleText;
    public final TextView subtitleText;
    public final RecyclerView itemList;

    public ListViewHolder(View view) {
        super(view);
        this.badgePanel = view.findViewById(2131297316);
        this.headerPanel = view.findViewById(2131296454);
        this.footerPanel = view.findViewById(2131296455);
        this.leftIcon = (ImageView) view.findViewById(2131297071);
        this.rightIcon = (ImageView) view.findViewById(2131297072);
        this.statusIcon = (ImageView) view.findViewById(2131297159);
        this.titleText = (TextView) view.findViewById(2131297974);
        // subtitleText uses 2131297976, the id that BasicViewHolder reads as valueText, and no
        // view is read from 2131297975 here.
        this.subtitleText = (TextView) view.findViewById(2131297976);
        this.itemList = (RecyclerView) view.findViewById(2131297738);
    }
}
