/*
 * Binds a list of DeviceInfo entries to expandable device cards in a RecyclerView.
 * onCreateViewHolder inflates item_device, resets startTime to the current epoch seconds, and
 * builds a DeviceViewHolder that keeps a reference back to this adapter, whose updateLoader reads
 * that startTime to choose between the loading view and the timeout view. onBindViewHolder colours
 * the card from monitor.isCollecting() and darkMode, picks and tints the type icon, rebuilds one
 * inflated row per DeviceParam in the holder's container, and ends by restoring the expanded or
 * collapsed state kept in DeviceInfo.expanded. items, activity, inflater, monitor and itemViews
 * are dereferenced without null checks, so they must be set before the list is bound.
 */
package app.devices.list;

import com.dorsaza.app.digistatmobile.R;
import app.archive.Logger2;
import app.backpress.SwitchClickListener;
import app.collections.ViewUtils;
import app.dataset.Tools;
import app.ui.util2.DateUtils2;
import app.version3.DeviceType;
import devices.DeviceInfo;
import device.DeviceParam;
import galterel.GalteRel;
import recycler.BaseRecyclerAdapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public final class DeviceAdapter extends BaseRecyclerAdapter {
    /**
     * The only view type; getItemViewType returns it for every position.
     */
    public final static int viewType = 0;
    /**
     * A null expanded flag counts as collapsed, so a DeviceInfo that was never toggled is bound
     * collapsed and showCollapsed then stores false in it.
     */
    public static boolean isExpanded(@NonNull DeviceInfo deviceInfo) {
        return deviceInfo.expanded != null && deviceInfo.expanded;
    }
    /**
     * Raw list; onBindViewHolder casts each element to DeviceInfo.
     */
    public ArrayList items;

    public boolean darkMode;
    public boolean monitoring;

    /**
     * Epoch seconds taken when the latest holder was created; the bind log and
     * DeviceViewHolder.updateLoader measure elapsed time from it, so creating any new holder
     * restarts the 10-second loading window for every card.
     */
    public long startTime;

    public FragmentActivity activity;
    public LayoutInflater inflater;
    public GalteRel monitor;
    /**
     * Holds only the parameter rows of the most recent bind, because it is cleared at the start of
     * each onBindViewHolder.
     */
    public ArrayList itemViews;

    // true when the text contains at least one non-whitespace code point
    private static boolean hasText(String text) {
        if (text == null) return false;
        int length = text.length();
        // Steps by charCount so a surrogate pair is tested as one code point: a supplementary
        // character spans two chars and moves offset by 2.
        for (int offset = 0; offset < length; ) {
            int codePoint = text.codePointAt(offset);
            if (!Character.isWhitespace(codePoint)) return true;
            offset += Character.charCount(codePoint);
        }
        return false;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.item_device, parent, false);

        // Set per created holder, not per bind, so scrolling that only rebinds recycled holders
        // leaves the clock running.
        startTime = DateUtils2.nowEpochSeconds();

        // The holder keeps this adapter so updateLoader can read startTime.
        return new DeviceViewHolder(this, view);
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only creates DeviceViewHolder instances.
        DeviceViewHolder viewHolder = (DeviceViewHolder) holder;

        // Dark mode uses the stronger green while collecting; this is a resource id, resolved to a
        // colour further down.
        int onCollectingColor = darkMode ? R.color.green_colored : R.color.green_light;

        DeviceInfo deviceInfo = (DeviceInfo) items.get(position);

        // dataLiveTime is milliseconds since startTime built from whole seconds, so a holder
        // created 3 s ago logs 3000 and the value is always a multiple of 1000.
        Logger2.verbose("b", String.format(Locale.getDefault(),
                "onBindViewHolder: pos=%d, device=%s, isCollecting=%s, dataLiveTime=%d, isExpanded=%s, params=%d",
                position, deviceInfo.deviceId, monitor.isCollecting(), (DateUtils2.nowEpochSeconds() - startTime) * 1000L, isExpanded(deviceInfo), deviceInfo.params.size()));

         // A new listener per bind captures this card's DeviceInfo and holder, replacing the one a
         // recycled card carried from its previous item.
         viewHolder.card.setOnClickListener(new SwitchClickListener(this, deviceInfo, viewHolder));

        // device title
        viewHolder.title.setText(deviceInfo.title);

        // device type icon
        if (darkMode) {
            // Dark mode resolves the icon from the type plus optional state, then tints a white
            // copy of it below.
            DeviceType type = Tools.parseType(deviceInfo.type);
            int iconRes;
            // a non-blank state other than 1 selects a state-specific icon
            if (hasText(deviceInfo.state) && Tools.parseSubType(deviceInfo.state) != 1) {
                iconRes = Tools.getSubtypeIconRes(type, Tools.parseSubType(deviceInfo.state));
            } else {
                iconRes = Tools.getDefaultIconRes(type);
            }
            // requireNonNull throws at once if the resource id yields no drawable, rather than
            // passing null on to setTint.
            Drawable drawable = ContextCompat.getDrawable(activity, iconRes);
            Objects.requireNonNull(drawable);
            drawable.setTint(Color.WHITE);
            viewHolder.icon.setImageDrawable(drawable);
        } else {
             // Light mode ignores state and loads the type icon straight from its resource id.
             viewHolder.icon.setImageResource(Tools.getIconRes(Tools.parseType(deviceInfo.type), true));
        }
        // The card colour follows the shared monitor, not the individual device, so every card
        // shows the same collecting or idle colour.
        int collectingState = monitor.isCollecting() ? onCollectingColor : R.color.grey_light;
        int backgroundColor = activity.getResources().getColor(collectingState);
        viewHolder.card.setCardBackgroundColor(backgroundColor);
        ImageView icon = viewHolder.icon;
        ImageView tgl_not_expanded = viewHolder.collapseIcon;
        ImageView tgl_expanded = viewHolder.expandIcon;
        // Light text only on the dark mode's darker green; the light green takes the dark text.
        if(monitor.isCollecting() && darkMode){
            ViewUtils.setTextColor(activity, R.color.grey_light, viewHolder.title);
            icon.setColorFilter(activity.getResources().getColor(R.color.grey_light));
            tgl_not_expanded.setColorFilter(activity.getResources().getColor(R.color.grey_light));
            tgl_expanded.setColorFilter(activity.getResources().getColor(R.color.grey_light));
        }else{
            ViewUtils.setTextColor(activity, R.color.grey_dark, viewHolder.title);
            icon.setColorFilter(activity.getResources().getColor(R.color.grey_dark));
            tgl_not_expanded.setColorFilter(activity.getResources().getColor(R.color.grey_dark));
            tgl_expanded.setColorFilter(activity.getResources().getColor(R.color.grey_dark));
        }

        // draw layout params
        itemViews.clear();
        viewHolder.container.removeAllViews();
        int index = 0;
        for (DeviceParam param : (ArrayList<DeviceParam>) deviceInfo.params) {
            // Inflated without a parent, so the row's root layout attributes are not applied and
            // addView gives it default layout parameters.
            final View layout = inflater.inflate(R.layout.item_device_param, null);
            itemViews.add(layout);

            // Even indexes get the indigo background and odd ones light grey, striping the rows: 0
            // indigo, 1 grey, 2 indigo.
            boolean path = (index % 2) == 0;

            // obtain value
            String value = param.value;
            String unit = param.unit;
            // Only null or empty values fall back to params_value_any; a value of spaces is shown
            // as it is.
            if (value == null || value.isEmpty()) {
                value = layout.getContext().getResources().getString(R.string.params_value_any);
            }

            ((TextView) layout.findViewById(R.id.itemParamTextName)).setText(param.name);
            ((TextView) layout.findViewById(R.id.itemParamTextSign)).setText(unit);
            ((TextView) layout.findViewById(R.id.itemParamTextValue)).setText(value);

            int layoutStatus = path ? R.color.blue_indigo_background : R.color.white_grey_light;
            int layoutColor = activity.getResources().getColor(layoutStatus);

            View viewById = layout.findViewById(R.id.itemParamLayout);
            viewById.setBackgroundColor(layoutColor);

            // apply
            viewHolder.container.addView(layout);

            // index only drives the striping above.
            index++;
        }

        // Passes false so a rebind never replays the expand animation; both branches write the
        // state back into deviceInfo and refresh the loader.
        if (isExpanded(deviceInfo)) viewHolder.showExpanded(false, deviceInfo);
        else viewHolder.showCollapsed(deviceInfo);
    }
}
