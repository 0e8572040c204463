/*
 * Fills ListView rows for Bed items and reuses a RowViews holder stored as each row's tag. getView
 * picks the row layout from compact and colors the texts by the bed's power state, with
 * highlightMode changing which states are red. It then sets the bed icon and background and
 * updates the pin, status and chevron icons. Rows are read from the items field, not from the list
 * passed to the constructor.
 */
package fennelia.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.dorsaza.app.digistatmobile.R;

import app.backpress.SwitchClickListener;
import app.collections.ViewUtils;
import app.fennelia.ui.CallbackDispatcher;
import app.ui.util2.FileUtils;
import device.Bed;
import device.PowerState;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter of {@link Bed} rows. A row is inflated either from the default layout or,
 * in compact mode, from a layout that also has a secondary text.
 */
public final class EventListAdapter extends ArrayAdapter {

    public static final int DEFAULT_MODE = 0;

    /**
     * When set, rows are inflated from {@link #compactLayoutResId} and show a secondary text
     */
    public boolean compact;
    /**
     * The {@link Bed} items shown by this adapter
     */
    public ArrayList items;

    public CallbackDispatcher listener;

    /**
     * When set, the pin indicator of a row is updated
     */
    public boolean showIndicators;

    /**
     * The activity used to inflate rows and to resolve colors and icons
     */
    public FragmentActivity activity;

    /**
     * The layout resource of a row in compact mode
     */
    public int compactLayoutResId;
    /**
     * The layout resource of a row in default mode
     */
    public int layoutResId;
    /**
     * When set, rows are colored and iconed by the highlight rules
     */
    public boolean highlightMode;

    /**
     * ArrayAdapter takes its row count from objects, while getView reads items at the same
     * position, so items must have at least as many entries as objects.
     */
    public EventListAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        final FragmentActivity activity = this.activity;

        RowViews holder;
        View row;

        // A row is inflated only when there is nothing to recycle. A recycled row keeps the layout
        // and holder it was first made with, so changing compact affects only newly inflated rows.
        if (convertView == null) {

            LayoutInflater inflater = activity.getLayoutInflater();

            row = compact ?
                    inflater.inflate(compactLayoutResId, parent, false)
                    :
                    inflater.inflate(layoutResId, parent, false);

            holder = new RowViews();
            holder.root = row.findViewById(R.id.rl_event_row);
            holder.primaryText = (TextView) row.findViewById(R.id.tvNameDevice);
            holder.iconView = (ImageView) row.findViewById(R.id.imgIcon);
            holder.statusIcon = (ImageView) row.findViewById(R.id.imgActivity);
            holder.actionIcon = (ImageView) row.findViewById(R.id.imgSnap);
            holder.chevron = (ImageView) row.findViewById(R.id.imgArrow);

            // secondaryText stays null outside compact mode, which is why every use below checks
            // it first.
            if (compact) {
                holder.secondaryText = (TextView) row.findViewById(R.id.tvTimeStamp);
            }

            row.setTag(holder);

        } else {
            row = convertView;
            holder = (RowViews) convertView.getTag();
        }

        final Bed item = ((Bed) items.get(position));

        // highlightMode colors every bed red except SHUTDOWN and BELL, which are grey; otherwise
        // only LINK is red and the rest are grey. E.g. a LINK bed is red in both modes and a
        // SHUTDOWN bed is grey in both. Both branches always set a color, so a recycled row never
        // keeps the previous bed's color.
        if (this.highlightMode) {

            if (item.status.getLevel() == PowerState.SHUTDOWN || item.status.getLevel() ==
                    PowerState.BELL) {

                if (holder.secondaryText != null) {
                    ViewUtils.setTextColor(activity, R.color.color_grey_default, holder.secondaryText);
                }
                ViewUtils.setTextColor(activity, R.color.color_grey_default, holder.primaryText);

            } else {

                if (holder.secondaryText != null) {
                    ViewUtils.setTextColor(activity, R.color.color_action_red, holder.secondaryText);
                }

                ViewUtils.setTextColor(activity, R.color.color_action_red, holder.primaryText);
            }

        } else {

            if (item.status.getLevel() == PowerState.LINK) {

                if (holder.secondaryText != null) {
                    ViewUtils.setTextColor(activity, R.color.color_action_red, holder.secondaryText);
                }
                ViewUtils.setTextColor(activity, R.color.color_action_red, holder.primaryText);

            } else {

                if (holder.secondaryText != null) {
                    ViewUtils.setTextColor(activity, R.color.color_grey_default, holder.secondaryText);
                }
                ViewUtils.setTextColor(activity, R.color.color_grey_default, holder.primaryText);
            }
        }

        if (compact && holder.secondaryText != null) {
            holder.secondaryText.setText(item.getDetailsText());
        }

        holder.primaryText.setText(item.item.getBedName());

        if (this.highlightMode) {
            holder.iconView.setImageBitmap(item.getNightBedIconBitmap(activity));
        } else {
            holder.iconView.setImageBitmap(item.getBedIconBitmap(activity));
        }

        holder.root.setBackgroundResource(item.getBedBackgroundResource());

        // A fresh click listener bound to this item is set on every call, replacing the one a
        // recycled row held.
        row.setOnClickListener(new SwitchClickListener(4, this, item));

        // The pin icon starts hidden on every bind; only a pinned row with showIndicators set
        // becomes visible below.
        holder.actionIcon.setVisibility(View.GONE);

        if (showIndicators && holder.actionIcon != null) {

            // h1rdIcon picks the enabled or disabled pin drawable by the same rule as the text
            // color: true for LINK, and in highlightMode true for every level except SHUTDOWN and
            // BELL.
            boolean h1rdIcon = false;

            if (item.status.getLevel() == PowerState.LINK) {
                h1rdIcon = true;
            }

            if (this.highlightMode) {

                if (item.status.getLevel() == PowerState.SHUTDOWN || item.status.getLevel() ==
                        PowerState.BELL) {
                    h1rdIcon = false;
                } else {
                    h1rdIcon = true;
                }
            }

            if (item.isPinned()) {

                holder.actionIcon.setImageResource(h1rdIcon ?
                        R.drawable.ic_eye_pin_filled
                        :
                        R.drawable.ic_eye_pin_filled_disabled
                );

                holder.actionIcon.setVisibility(View.VISIBLE);

            } else {

                // An unpinned row gets the outline drawable, but the icon remains GONE.
                holder.actionIcon.setImageResource(h1rdIcon ?
                        R.drawable.ic_eye_outline
                        :
                        R.drawable.ic_eye_outline_disabled
                );

                holder.actionIcon.setVisibility(View.GONE);
            }

        }

        // INVISIBLE rather than GONE keeps the status icon's space in the row.
        if (item.active && item.status.hasAction()) {
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else {
            holder.statusIcon.setVisibility(View.INVISIBLE);
        }

        // The chevron appears only for beds with devices; a layout without imgArrow leaves chevron
        // null, and that step is skipped.
        if (!item.devices.isEmpty()) {

            if (holder.chevron != null) {

                boolean h1rdIcon = false;

                if (item.status.getLevel() == PowerState.LINK) {
                    h1rdIcon = true;
                }

                // In highlightMode the test also requires LINK, so in both modes the chevron is
                // tinted with the highlight color only for LINK beds and dark grey otherwise.
                if (this.highlightMode) {

                    if (item.status.getLevel() == PowerState.LINK && item.status.getLevel() != PowerState.BELL) {
                        h1rdIcon = true;
                    } else {
                        h1rdIcon = false;
                    }
                }

                int objectColor = ContextCompat.getColor(holder.chevron.getContext(),
                        h1rdIcon ? R.color.pic_state_highlight_background : R.color
                                .color_grey_dark);

                // The tint is set on the ImageView through ImageViewCompat on every bind,
                // replacing any tint left by a recycled row.
                ImageViewCompat.setImageTintList(holder.chevron, ColorStateList.valueOf(objectColor));

                holder.chevron.setVisibility(View.VISIBLE);
            }

        } else if (holder.chevron != null) {
            holder.chevron.setVisibility(View.INVISIBLE);
        }

        return row;

    }
}
