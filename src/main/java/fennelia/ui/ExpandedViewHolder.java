/*
 * Looks up, once at construction, the header, body and footer views, three icons, three texts and
 * a trailing click icon of an expanded event row, so binding code can reuse them from fields.
 */
package fennelia.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaza.app.digistatmobile.R;

/**
 * A {@link BaseEventViewHolder} with a header, a footer, three texts and a trailing icon
 */
public final class ExpandedViewHolder extends BaseEventViewHolder {

    public final ImageView iconA;
    public final ImageView iconB;
    public final ImageView iconC;
    public final View header;
    public final View container;
    public final View footer;
    public final TextView primaryText;
    public final TextView secondaryText;
    public final TextView tertiaryText;
    public final ImageView trailingIcon;

    public ExpandedViewHolder(View view) {
        super(view);

        container = view.findViewById(R.id.cv_body);
        header = view.findViewById(R.id.cv_header);
        footer = view.findViewById(R.id.cv_footer);

        iconA = view.findViewById(R.id.primary_icon);
        iconB = view.findViewById(R.id.secondary_icon);
        iconC = view.findViewById(R.id.badge);

        // The texts use the tv_label, rule_row and tv_unit ids, the same ids that
        // CompactViewHolder reads as label, value and unit.
        primaryText = view.findViewById(R.id.tv_label);
        secondaryText = view.findViewById(R.id.rule_row);
        tertiaryText = view.findViewById(R.id.tv_unit);
        trailingIcon = view.findViewById(R.id.ic_list_click);
    }

}
