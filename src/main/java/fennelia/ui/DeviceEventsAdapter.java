/*
 * Binds DeviceEvent rows into a RecyclerView. onCreateViewHolder inflates itemLayoutRes and caches
 * its widgets on an EventViewHolder, and onBindViewHolder fills them from the event at that
 * position in items. Styling comes from the EventStyle found for the event's alarm code, and
 * darkTheme swaps the icons, tints and text colors. Clicks on the more button and the expand icon
 * go to new EventClickListener instances with actions 0 and 1. These read callbackHandler and
 * items again when clicked, so both fields must still match what the list shows.
 */
package fennelia.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;

import app.archive.Logger2;
import app.dataset.Tools;
import app.vitals.row.CallbackHandler;
import device.DeviceEvent;
import device.EventStyle;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A list of {@link DeviceEvent} rows; each row is styled by the {@link EventStyle} of its event.
 */
public final class DeviceEventsAdapter
        extends RecyclerView.Adapter {

    /**
     * A reference to activity controller
     */
    public FragmentActivity activity;

    /**
     * The {@link DeviceEvent} items shown by this adapter
     */
    public ArrayList items;

    /**
     * Resources identifier of the layout of a row
     */
    public int itemLayoutRes;

    /**
     * Receives the row clicks, may be {@literal null}
     */
    public CallbackHandler callbackHandler;

    /**
     * Whether the dark set of icons and colors is used
     */
    public boolean darkTheme;

    /**
     * items must be assigned before the RecyclerView first asks for the count, or this throws
     * NullPointerException.
     */
    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both casts rely on onCreateViewHolder building only EventViewHolder instances and on
        // items holding only DeviceEvent objects; anything else throws ClassCastException here.
        EventViewHolder viewHolder = (EventViewHolder) holder;
        DeviceEvent item = (DeviceEvent) items.get(position);

        // The background view is hidden at the start of each bind and no branch below shows it
        // again, so the background resources chosen below are applied to a hidden view.
        viewHolder.rowBackground.setVisibility(View.GONE);

        viewHolder.titleText.setText(item.description);
        viewHolder.subtitleText.setText(item.getDisplayText(activity));

        // In dark theme the type icon is loaded as a drawable and tinted grey. It is the subtype
        // icon when the details report a valid type, and otherwise the default icon for the type
        // parsed from details.name.
        if (darkTheme) {

            Drawable eventIcon = ContextCompat.getDrawable(activity,
                    item.details.isValidType() ?
                            Tools.getSubtypeIconRes(Tools.parseType(item.details.name),
                                    Tools.parseSubType(item.details.type))
                            :
                            Tools.getDefaultIconRes(Tools.parseType(item.details.name)));

            // Fails here with NullPointerException if no drawable was loaded, rather than later at
            // setTint.
            Objects.requireNonNull(eventIcon);
            eventIcon.setTint(Color.parseColor("#848484"));
            viewHolder.typeIcon.setImageDrawable(eventIcon);

        } else {

            // Light theme sets the icon straight from a resource, with no tint applied.
            viewHolder.typeIcon.setImageResource(Tools.getIconRes(Tools.parseType(item.details.name), false));
        }

        // Shown on every bind, so a recycled row always displays it whatever its previous state.
        viewHolder.statusContainer.setVisibility(View.VISIBLE);

        // A new listener is made on each bind. It holds the holder rather than the position, and
        // with action 0 it searches, when clicked, for the single device that matches the event.
        viewHolder.moreButton.setOnClickListener(new EventClickListener(this, viewHolder, 0));

        // Extra details make the expand control visible and clickable with action 1. INVISIBLE
        // rather than GONE keeps its space, so the row layout does not shift between events with
        // and without extra.
        if (item.details.extra != null && !item.details.extra.isEmpty()) {
            viewHolder.expandContainer.setVisibility(View.VISIBLE);

            viewHolder.expandIcon.setOnClickListener(new EventClickListener(this, viewHolder, 1));

        } else {
            viewHolder.expandContainer.setVisibility(View.INVISIBLE);
            // Clearing the listener matters because holders are recycled: without this, a row with
            // no extra would still fire the listener set for an earlier event.
            viewHolder.expandIcon.setOnClickListener(null);
        }

        // The style is looked up by alarmCode; a code missing from LEVELS_BY_CODE yields null and
        // takes the plain grey branch below.
        EventStyle style = (EventStyle) DeviceEvent.LEVELS_BY_CODE.get(item.alarmCode);

        // With no style the row gets normal weight, grey text and the status_3 icon. This differs
        // from the status_2 icon used for an unknown level in the default case.
        if (style == null) {

            viewHolder.titleText.setTypeface(null, Typeface.NORMAL);
            viewHolder.subtitleText.setTypeface(null, Typeface.NORMAL);

            viewHolder.titleText.setTextColor(activity.getResources().getColor(
                    R.color.color_grey_common));
            viewHolder.subtitleText.setTextColor(activity.getResources().getColor(
                    R.color.color_grey_common));

            viewHolder.leadingIcon.setImageResource(R.drawable.ic_event_status_3);
            viewHolder.rowBackground.setBackgroundResource(R.drawable.event_row_row_bg);

        } else {

            // Levels 5, 4 and 3 each get bold text, their own icon pair and their own background.
            // Every branch resets typeface, colors and icon because a recycled holder keeps
            // whatever the previous event set.
            switch (style.level) {

                // Level 5 uses the new-green icons, or the blue variants in dark theme, action
                // blue text in light theme and the led background.
                case 5:

                    int icon1AId = R.drawable.ic_event_status_green_new_24dp;
                    int icon2AId = R.drawable.ic_event_status_green_new_off_24dp;

                    viewHolder.titleText.setTypeface(null, Typeface.BOLD);
                    viewHolder.subtitleText.setTypeface(null, Typeface.BOLD);

                    if (darkTheme) {

                        icon1AId = R.drawable.ic_event_status_green_dk_blue_24dp;

                        icon2AId = R.drawable.ic_event_status_green_dk_blue_off_24dp;
                    }

                    // item.end picks the off variant, e.g. a level 5 event with end true in light
                    // theme shows ic_event_status_green_new_off_24dp.
                    if (!item.end) {
                        viewHolder.leadingIcon.setImageResource(icon1AId);
                    } else {
                        viewHolder.leadingIcon.setImageResource(icon2AId);
                    }

                    if (darkTheme) {
                        viewHolder.titleText.setTextColor(activity.getResources().getColor(
                                R.color.color_grey_common));
                        viewHolder.subtitleText.setTextColor(activity.getResources().getColor(
                                R.color.color_grey_common));
                    } else {
                        viewHolder.titleText.setTextColor(activity.getResources().getColor(
                                R.color.color_action_blue));
                        viewHolder.subtitleText.setTextColor(activity.getResources().getColor(
                                R.color.color_action_blue));
                    }
                    viewHolder.rowBackground.setBackgroundResource(R.drawable.event_row_led_bg);
                    break;
                // Level 4 uses green icons, action green text in light theme and the changed
                // background; dark theme keeps grey text and switches only to the dk icons.
                case 4:

                    viewHolder.titleText.setTypeface(null, Typeface.BOLD);
                    viewHolder.subtitleText.setTypeface(null, Typeface.BOLD);

                    if (darkTheme) {
                        viewHolder.titleText.setTextColor(activity.getResources().getColor(
                                R.color.color_grey_common));
                        viewHolder.subtitleText.setTextColor(activity.getResources().getColor(
                                R.color.color_grey_common));
                    } else {
                        viewHolder.titleText.setTextColor(activity.getResources().getColor(
                                R.color.color_action_green));
                        viewHolder.subtitleText.setTextColor(activity.getResources().getColor(
                                R.color.color_action_green));
                    }

                    int icon1BId = R.drawable.ic_event_status_green_24dp;
                    int icon2BId = R.drawable.ic_event_status_green_off_24dp;

                    if (darkTheme) {

                        icon1BId = R.drawable.ic_event_status_green_dk_24dp;
                        icon2BId = R.drawable.ic_event_status_green_dk_off_24dp;
                    }

                    if (!item.end) {
                        viewHolder.leadingIcon.setImageResource(icon1BId);
                    } else {
                        viewHolder.leadingIcon.setImageResource(icon2BId);
                    }

                    viewHolder.rowBackground.setBackgroundResource(R.drawable.event_row_changed_bg);
                    break;
                // Level 3 follows the same pattern with amber icons, amber text in light theme and
                // the chart background.
                case 3:

                    viewHolder.titleText.setTypeface(null, Typeface.BOLD);
                    viewHolder.subtitleText.setTypeface(null, Typeface.BOLD);

                    if (darkTheme) {
                        viewHolder.titleText.setTextColor(activity.getResources().getColor(
                                R.color.color_grey_common));
                        viewHolder.subtitleText.setTextColor(activity.getResources().getColor(
                                R.color.color_grey_common));
                    } else {
                        viewHolder.titleText.setTextColor(activity.getResources().getColor(
                                R.color.color_action_amber));
                        viewHolder.subtitleText.setTextColor(activity.getResources().getColor(
                                R.color.color_action_amber));
                    }

                    int icon1CId = R.drawable.ic_event_status_amber_24dp;
                    int icon2CId = R.drawable.ic_event_status_amber_off_24dp;

                    if (darkTheme) {

                        icon1CId = R.drawable.ic_event_status_amber_dk_24dp;
                        icon2CId = R.drawable.ic_event_status_amber_dk_off_24dp;
                    }

                    if (!item.end) {
                        viewHolder.leadingIcon.setImageResource(icon1CId);
                    } else {
                        viewHolder.leadingIcon.setImageResource(icon2CId);
                    }

                    viewHolder.rowBackground.setBackgroundResource(R.drawable.event_row_chart_bg);
                    break;
                // Any other level, such as 0 or 6, is shown plain: normal weight, grey text, the
                // row background and the status_2 icon, with no end variant.
                default:

                    viewHolder.titleText.setTypeface(null, Typeface.NORMAL);
                    viewHolder.subtitleText.setTypeface(null, Typeface.NORMAL);
                    viewHolder.titleText.setTextColor(activity.getResources().getColor(
                            R.color.color_grey_common
                    ));
                    viewHolder.subtitleText.setTextColor(activity.getResources().getColor(
                            R.color.color_grey_common
                    ));

                    viewHolder.rowBackground.setBackgroundResource(R.drawable.event_row_row_bg);
                    viewHolder.leadingIcon.setImageResource(R.drawable.ic_event_status_2);

                    break;
            }
        }
    }

    /**
     * viewType is ignored, so every row uses itemLayoutRes and the same holder type.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Logger2.verbose("e", "SCMBedAllDevicesEventsAdapter");

        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so that the layout params of the row's root are resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutRes, parent, false);

        EventViewHolder holder = new EventViewHolder(view);

        // Widgets are found once per holder here and reused on every bind. If itemLayoutRes lacks
        // one of these ids, that field stays null and onBindViewHolder throws NullPointerException
        // when it uses it.
        holder.leadingIcon = view.findViewById(R.id.part_icon);
        holder.typeIcon = view.findViewById(R.id.settings_icon);
        holder.statusContainer = view.findViewById(R.id.highlight_container);
        holder.titleText = view.findViewById(R.id.row_title);
        holder.subtitleText = view.findViewById(R.id.value_title2);
        holder.moreButton = view.findViewById(R.id.more_button);
        holder.expandIcon = view.findViewById(R.id.expandable_format_icon);
        holder.expandContainer = view.findViewById(R.id.highlight_container1);
        holder.rowBackground = view.findViewById(R.id.row_background);

        return holder;
    }
}
