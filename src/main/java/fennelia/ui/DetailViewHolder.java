/*
 * Looks up the body, three icons and the label, value and unit texts of a detail row once at
 * construction, so later binding reads fields instead of searching the view tree.
 */
package fennelia.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaza.app.digistatmobile.R;

/**
 * A {@link BaseDetailViewHolder} with three icons, a label, a value and a unit
 */

public final class DetailViewHolder
        extends BaseDetailViewHolder {

    public final ImageView iconPrimary;
    public final ImageView iconSecondary;
    public final ImageView badge;
    public final View container;
    public final TextView value;
    public final TextView label;
    public final TextView unit;

    public DetailViewHolder(View itemView) {
        super(itemView);

        container = itemView.findViewById(R.id.cv_body);

        iconPrimary = itemView.findViewById(R.id.primary_icon);
        iconSecondary = itemView.findViewById(R.id.secondary_icon);
        badge = itemView.findViewById(R.id.badge);

        label = itemView.findViewById(R.id.tv_label);
        // Here the value comes from tv_status and the unit from rule_row, the id that
        // CompactViewHolder reads as its value.
        value = itemView.findViewById(R.id.tv_status);
        unit = itemView.findViewById(R.id.rule_row);
    }
}
