/*
 * Binds the icon, title, content and divider views of one list row from its parent view. It can
 * also recolor the title when a settings flag is set, and it logs a warning when any of the four
 * views is absent.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.datepicker.PatientHeader;
import com.dorsaza.app.digistatmobile.R;

import app.archive.Logger2;

import settings.QuareriaSettings;

public final class ItemViewHolder extends PatientHeader {
    public ItemViewHolder(View parent) {
        super(parent);

        // The null initializers on the fields below run right after super(parent) and before these
        // lookups, so they don't overwrite the views found here.
        iconView = parent.findViewById(R.id.icon);
        titleView = parent.findViewById(R.id.title);
        contentView = parent.findViewById(R.id.item_table_row);
        divider = parent.findViewById(R.id.divider);

        // duh theme
        if(titleView != null && QuareriaSettings.getInstance(titleView.getContext()).duhTheme) {
            titleView.setTextColor(titleView.getResources().getColor(2131099921));
        }
        // Missing views only produce a warning and their fields stay null, so users of this holder
        // must check them.
        if(titleView == null || iconView == null || contentView == null || divider == null) {
            Logger2.warn("a", "constructor: WARN: missing some views!!!!");
        }
    }
    /** the row content area */
    public View contentView = null;
    /** the divider of each row */
    public View divider = null;
    /** the small icon */
    public ImageView iconView = null;
    /** the title */
    public TextView titleView = null;
}
