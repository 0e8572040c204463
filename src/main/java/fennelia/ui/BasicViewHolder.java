/*
 * Holder that looks up its nine child views by resource id once, in the constructor, so binding
 * code can reuse the references instead of searching the view tree on each bind. It extends
 * BaseDetailViewHolder and adds no behaviour; an id missing from the inflated layout leaves that
 * field null.
 */
package fennelia.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class BasicViewHolder extends BaseDetailViewHolder {
    public final View bottomPanel;
    public final View badgeView;
    public final View leftPanel;
    public final ImageView rightIcon;
    public final ImageView statusIcon;
    public final TextView titleText;
    public final TextView subtitleText;
    public final ImageView leftIcon;
    public final TextView valueText;

    public BasicViewHolder(View view) {
        super(view);
        this.badgeView = view.findViewById(2131297316);
        this.leftPanel = view.findViewById(2131296454);
        this.bottomPanel = view.findViewById(2131296455);
        this.leftIcon = (ImageView) view.findViewById(2131297071);
        this.rightIcon = (ImageView) view.findViewById(2131297072);
        this.statusIcon = (ImageView) view.findViewById(2131297159);
        this.titleText = (TextView) view.findViewById(2131297974);
        this.subtitleText = (TextView) view.findViewById(2131297975);
        this.valueText = (TextView) view.findViewById(2131297976);
    }
}
