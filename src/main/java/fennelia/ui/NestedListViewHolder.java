/*
 * Looks up the header, body, footer, three icons, two texts, a trailing icon and a child
 * RecyclerView of a row once at construction. The ids match ExpandedViewHolder's, except that
 * tv_unit is not read and full_child_list is added.
 */
package fennelia.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;

/**
 * A {@link BaseEventViewHolder} that contains a nested {@link RecyclerView} of child rows,
 * driven by {@link #nestedAdapter}; its other views match {@link ExpandedViewHolder}
 */
public final class NestedListViewHolder extends BaseEventViewHolder {

    /**
     * The constructor does not assign this, so it stays null until set, and childList shows no
     * rows until an adapter is attached to it.
     */
    public FormattedItemAdapter nestedAdapter;
    public final RecyclerView childList;
    public final ImageView iconB;
    public final ImageView iconA;
    public final ImageView iconC;
    public final ImageView trailingIcon;
    public final View header;
    public final View container;
    public final View footer;
    public final TextView primaryText;
    public final TextView secondaryText;


    public NestedListViewHolder(View view) {
        super(view);

        container = view.findViewById(R.id.cv_body);
        header = view.findViewById(R.id.cv_header);
        footer = view.findViewById(R.id.cv_footer);

        iconA = view.findViewById(R.id.primary_icon);
        iconB = view.findViewById(R.id.secondary_icon);
        iconC = view.findViewById(R.id.badge);

        primaryText = view.findViewById(R.id.tv_label);
        secondaryText = view.findViewById(R.id.rule_row);

        childList = view.findViewById(R.id.full_child_list);
        trailingIcon = view.findViewById(R.id.ic_list_click);
    }
}
