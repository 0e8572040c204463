/*
 * Adapter that shows a list of DeviceEvent rows. Each row holds a description line, a detail line,
 * a level icon and an optional action button. onCreateViewHolder inflates the row and fills the
 * EntryViewHolder's fields by id. onBindViewHolder sets the texts, shows the action area only when
 * the event carries extra data, then styles the row. Styling uses the EventStyle found for the
 * event's alarm code, together with darkMode and whether the event is an end event. activity and
 * items must be set before the list binds, since binding reads colours through activity.
 */
package fennelia.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.backpress.SwitchClickListener;
import app.clicks.DispatchingCallback;
import app.collections.ViewUtils;
import device.DeviceEvent;
import device.EventStyle;

import java.util.ArrayList;

public final class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public FragmentActivity activity;
    /**
     * Chooses between the two icon sets and text colours of each styled level.
     */
    public boolean darkMode;
    /**
     * Holds DeviceEvent objects; positions index straight into this list.
     */
    public ArrayList items;
    public DispatchingCallback listener;

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        EntryViewHolder entryHolder = (EntryViewHolder) viewHolder;
        ArrayList itemList = items;
        DeviceEvent event = (DeviceEvent) itemList.get(position);
        Context ctx = entryHolder.leftIcon.getContext();
        String ts = event.getDisplayText(ctx);
        String icon = event.description;

        // The names cross: holder.subtitleText shows event.description and holder.titleText shows the
        // detail text.
        TextView titleView = entryHolder.subtitleText;
        TextView subtitleView = entryHolder.titleText;
        titleView.setText(icon);
        subtitleView.setText(ts);

        // Rows are recycled, so both branches set visibility and the click listener; otherwise a
        // row without extra data could keep a previous row's button.
        String resource = (event.details.extra);
        ImageView buttonView = entryHolder.rightIcon;
        View wrapperView = entryHolder.actionArea;

        if (resource == null || resource.isEmpty()) {
            wrapperView.setVisibility(View.GONE);
            buttonView.setOnClickListener(null);
        } else {
            wrapperView.setVisibility(View.VISIBLE);
            // The listener gets code 5, this adapter and the holder, so it can find the bound row
            // when the button is tapped.
            buttonView.setOnClickListener(new SwitchClickListener(5, this, entryHolder));
        }

        // No EventStyle for the code falls to the plain style with normal weight and default
        // colour. Levels 5, 4 and 3 are bold, and any other level is normal with its own icon.
        int styleKey = event.alarmCode;
        EventStyle style = (EventStyle) DeviceEvent.LEVELS_BY_CODE.get(styleKey);

        ImageView iconView = entryHolder.leftIcon;
        if (style == null) {
            // The title colour goes through ViewUtils.setTextColor, while the subtitle reads the
            // same colour resource directly.
            titleView.setTypeface(null, Typeface.NORMAL);
            subtitleView.setTypeface(null, Typeface.NORMAL);

            FragmentActivity activity0 = activity;
            int textColor0 = 2131099894;
            ViewUtils.setTextColor(activity0, textColor0, titleView);

            int resId0 = activity0.getResources().getColor(textColor0);
            subtitleView.setTextColor(resId0);

            iconView.setImageResource(2131231472);
        } else if (style.level == 5) {
            titleView.setTypeface(null, Typeface.BOLD);
            subtitleView.setTypeface(null, Typeface.BOLD);

            int iconResId1 = !darkMode ? 2131231411 : 2131231412;
            int iconResId2 = !darkMode ? 2131231409 : 2131231414;

            // An end event shows the second icon of the pair; otherwise the first.
            if (!event.end) {
                iconView.setImageResource(iconResId1);
            } else {
                iconView.setImageResource(iconResId2);
            }

            FragmentActivity activity5 = activity;
            // In dark mode this level uses the same colour resource as the unstyled rows; the
            // level colour applies only in light mode.
            int textColor5 = darkMode ? 2131099894 : 2131099882;

            ViewUtils.setTextColor(activity5, textColor5, titleView);
            int textColor6 = darkMode ? 2131099894 : 2131099882;

            ViewUtils.setTextColor(activity5, textColor6, subtitleView);
        } else if (style.level == 4) {
            titleView.setTypeface(null, Typeface.BOLD);
            subtitleView.setTypeface(null, Typeface.BOLD);

            FragmentActivity activity2 = activity;
            int textColor1 = darkMode ? 2131099894 : 2131099892;

            ViewUtils.setTextColor(activity2, textColor1, titleView);
            int textColor2 = darkMode ? 2131099894 : 2131099892;

            ViewUtils.setTextColor(activity2, textColor2, subtitleView);

            int iconResId3 = !darkMode ? 2131231464 : 2131231465;
            int iconResId4 = !darkMode ? 2131231462 : 2131231467;

            if (!event.end) {
                iconView.setImageResource(iconResId3);
            } else {
                iconView.setImageResource(iconResId4);
            }
        } else if (style.level == 3) {
            titleView.setTypeface(null, Typeface.BOLD);
            subtitleView.setTypeface(null, Typeface.BOLD);

            FragmentActivity activity3 = activity;
            int textColor3 = darkMode ? 2131099894 : 2131099890;

            ViewUtils.setTextColor(activity3, textColor3, titleView);
            int textColor4 = darkMode ? 2131099894 : 2131099890;

            ViewUtils.setTextColor(activity3, textColor4, subtitleView);

            int iconResId5 = !darkMode ? 2131231504 : 2131231505;
            int iconResId6 = !darkMode ? 2131231502 : 2131231507;

            if (!event.end) {
                iconView.setImageResource(iconResId5);
            } else {
                iconView.setImageResource(iconResId6);
            }
        } else {
            titleView.setTypeface(null, Typeface.NORMAL);
            subtitleView.setTypeface(null, Typeface.NORMAL);

            FragmentActivity activity4 = activity;
            int textColor5 = 2131099894;
            ViewUtils.setTextColor(activity4, textColor5, titleView);

            int resId1 = activity4.getResources().getColor(textColor5);
            subtitleView.setTextColor(resId1);

            iconView.setImageResource(2131231496);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against parent without being attached; RecyclerView attaches it
        // itself.
        View view = androidx.savedstate.SavedStateHelpers.inflateView(parent, 2131492971, parent, false);

        EntryViewHolder holder = new EntryViewHolder(view);

        // The holder's fields are filled here after construction, not by EntryViewHolder itself.
        holder.leftIcon = (ImageView) view.findViewById(2131297109);
        holder.subtitleText = (TextView) view.findViewById(2131297992);
        holder.titleText = (TextView) view.findViewById(2131297993);
        holder.rightIcon = (ImageView) view.findViewById(2131297112);
        holder.actionArea = view.findViewById(2131297113);

        return holder;
    }
}
