/*
 * Looks up the body, three icons and the label, value and unit texts of a compact event row once,
 * when the holder is built, so binding code reads fields instead of searching the view tree each
 * time.
 */
package fennelia.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaza.app.digistatmobile.R;

/**
 * A {@link BaseEventViewHolder} with three icons and three texts
 */

public final class CompactViewHolder extends BaseEventViewHolder {

    public final TextView label;
    public final TextView value;
    public final TextView unit;

    public final ImageView iconSecondary;
    public final ImageView iconPrimary;
    public final ImageView badge;

    public final View container;

    public CompactViewHolder(View itemView) {
        super(itemView);

        container = itemView.findViewById(R.id.cv_body);

        iconPrimary = itemView.findViewById(R.id.primary_icon);
        iconSecondary = itemView.findViewById(R.id.secondary_icon);
        badge = itemView.findViewById(R.id.badge);

        label = itemView.findViewById(R.id.tv_label);
        // The value text is read from the rule_row id, not from a tv_ id.
        value = itemView.findViewById(R.id.rule_row);
        unit = itemView.findViewById(R.id.tv_unit);
    }
}
