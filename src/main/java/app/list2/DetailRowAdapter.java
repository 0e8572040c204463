/*
 * Renders each ItemPair as one row whose cells are built in code, one cell per rowKeys entry in
 * rowKeys order, with an inflated vertical line between cells. For each key the adapter looks up
 * the entry in the pair's entryIndex by the key's buildLabel(), and the entry's paId code picks
 * the display: plain text, a tap-to-view icon, a checkbox image, one half of a bar-split pair, or
 * a formatted date or time. A key with no entry shows the not-measured text, except the key
 * matching the current-day measurement label, which shows the pair's history value and colour. The
 * public fields items, rowKeys and context are set from outside and must be filled before the list
 * binds.
 */
package app.list2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;

import app.archive.Logger2;
import app.content.model.DisplayText;
import app.content.model.ItemGroup;
import app.content.model.ItemPair;
import app.dataset.details.CallbackHolder;
import app.logging.ErrorLogger;
import app.motion.MotionUtils;
import app.ui.util2.DateUtils2;

import java.util.ArrayList;

/**
 * Adapter used to display detailed set of rows
 */
public final class DetailRowAdapter extends RecyclerView.Adapter<LinearHolder> {

    /**
     * List of item to display
     */
    public ArrayList <ItemPair> items;

    /**
     * Column keys. Each key's buildLabel() is the lookup key into a group's entryIndex, and its
     * prefix is passed as the unit to ViewerClickListener.
     */
    public ArrayList <DisplayText> rowKeys;

    /**
     * Used for dimensions, colours and strings while binding; a null context makes
     * onBindViewHolder throw NullPointerException on its first use.
     */
    public Context context;

    /**
     * For code 10 values of the form "a|b", true shows the part before the bar and false the part
     * after it.
     */
    public boolean preferFirstLanguage;

    /**
     * Member used to hold the event listeners
     */
    public CallbackHolder eventListener;

    /**
     * Every row uses the same layout, and the holder keeps only the sub_container that
     * onBindViewHolder empties and refills.
     */
    @NonNull
    @Override
    public LinearHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View item = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.item_dataset_details_detail, parent, false);

        // create the holder (a UI helper)
        LinearHolder holder = new LinearHolder(item);

        // save view in holder
        holder.container = item.findViewById(R.id.sub_container);

        return holder;
    }

    /**
     * Rebuilds the row from scratch on each bind: for each key it adds one cell sized to full
     * width and the min_row_height_vs height, then a separator after every key but the last.
     */
    @Override
    public void onBindViewHolder(@NonNull LinearHolder holder, int position) {
        // entry holds the indexed values of this row; the pair's history is read only for the key
        // that has no entry and matches the current-day label.
        ItemGroup group = items.get(position).entry;

        LinearLayout layout = holder.container;
        ViewGroup.LayoutParams btnLayoutParams;
        int minSize = context.getResources().getDimensionPixelSize(R.dimen.min_row_height_vs);
        // One LayoutParams object is shared by every label and image view in the row.
        btnLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                minSize
        );
        // Holders are recycled, so without this a rebound row would keep the previous row's cells
        // and append the new ones after them.
        layout.removeAllViews();
        for (int i = 0; i < rowKeys.size(); i++) {
            // A label and an image view are made for every key, but each branch below adds exactly
            // one of them, so each key yields one cell.
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(btnLayoutParams);
            TextView label = new TextView(context);
            label.setLayoutParams(btnLayoutParams);
            label.setTextColor(context.getResources().getColor(R.color.primaryText));
            label.setTypeface(null, Typeface.BOLD);
            label.setGravity(Gravity.CENTER);
            // When the key has an entry, the entry's paId code, compared ignoring case, selects
            // the display; otherwise the history branch at the end handles the key.
            if(group.entryIndex.containsKey(rowKeys.get(i).buildLabel())) {

                // Code 5 shows the raw value as text, or the not-measured text when it is null or
                // empty.
                if (group.entryIndex.get(rowKeys.get(i).buildLabel()).paId.equalsIgnoreCase("5")) {
                    if(group.entryIndex.get(rowKeys.get(i).buildLabel()).value != null && !group.entryIndex.get(rowKeys.get(i).buildLabel()).value.isEmpty()) {
                        label.setText(group.entryIndex.get(rowKeys.get(i).buildLabel()).value);
                    } else {
                        label.setText(context.getString(R.string.vs_value_not_measured));
                    }
                    layout.addView(label);
                } else if(group.entryIndex.get(rowKeys.get(i).buildLabel()).paId.equalsIgnoreCase("6")) {
                    // vitalId comes from the entry, while paId here is the group's id rather than
                    // the entry's paId code.
                    String vitalId = group.entryIndex.get(rowKeys.get(i).buildLabel()).id;
                    String paId = group.id;
                    String vitalName = rowKeys.get(i).buildLabel();
                    String unit = rowKeys.get(i).prefix;
                    // A null, empty or non-numeric value, or a value of 0, shows the not-measured
                    // text instead of the icon.
                    Integer value = parseValue(group.entryIndex.get(vitalName).value);
                    // For example "72" parses to 72 and shows the viewer icon with a listener
                    // carrying mode 0, while "0" or "abc" shows the not-measured text.
                    if (value != null && !value.equals(0)) {
                        imageView.setImageResource(R.drawable.ic_view_toscan);
                        imageView.setOnClickListener(new ViewerClickListener(this, paId, vitalId, unit, value, 0));
                        layout.addView(imageView);
                    } else {
                        label.setText(context.getString(R.string.vs_value_not_measured));
                        layout.addView(label);
                    }

                } else if(group.entryIndex.get(rowKeys.get(i).buildLabel()).paId.equalsIgnoreCase("7")) {
                    // Code 7 follows the code 6 path but uses the capnography icon and passes mode
                    // 1 to ViewerClickListener.
                    String vitalId = group.entryIndex.get(rowKeys.get(i).buildLabel()).id;
                    String paId = group.id;
                    String vitalName = rowKeys.get(i).buildLabel();
                    String unit = rowKeys.get(i).prefix;
                    // Same rule as code 6: a null, empty, non-numeric or zero value means not
                    // measured.
                    Integer value = parseValue(group.entryIndex.get(vitalName).value);
                    if (value != null && !value.equals(0)) {
                        imageView.setImageResource(R.drawable.ic_view_toscan_capnography);
                        imageView.setOnClickListener(new ViewerClickListener(this, paId, vitalId, unit, value, 1));
                        layout.addView(imageView);
                    } else {
                        label.setText(context.getString(R.string.vs_value_not_measured));
                        layout.addView(label);
                    }

                } else if(group.entryIndex.get(rowKeys.get(i).buildLabel()).paId.equalsIgnoreCase("8")) {
                    // Code 8 treats a value that is exactly one bar as not measured; otherwise
                    // every bar becomes a slash, so "120|80" shows "120/80".
                    if(group.entryIndex.get(rowKeys.get(i).buildLabel()).value != null && !group.entryIndex.get(rowKeys.get(i).buildLabel()).value.isEmpty()&& !group.entryIndex.get(rowKeys.get(i).buildLabel()).value.equalsIgnoreCase("|")) {
                        String displayValue = group.entryIndex.get(rowKeys.get(i).buildLabel()).value.replace("|", "/");
                        label.setText(displayValue);
                    } else {
                        label.setText(context.getString(R.string.vs_value_not_measured));
                    }
                    layout.addView(label);
                } else if(group.entryIndex.get(rowKeys.get(i).buildLabel()).paId.equalsIgnoreCase("9")) {
                    // Exactly 1 shows the checked image. Any other number, or an empty or
                    // non-numeric value, clears the image but still adds the cell.
                    Integer value = parseValue(group.entryIndex.get(rowKeys.get(i).buildLabel()).value);
                    // The null test comes first because comparing a null Integer with == 1 would
                    // unbox it and throw NullPointerException.
                    if (value != null && value == 1) {
                        imageView.setImageResource(R.drawable.img_checkbox_checked);
                    } else {
                        imageView.setImageDrawable(null);
                    }
                    layout.addView(imageView);
                } else if(group.entryIndex.get(rowKeys.get(i).buildLabel()).paId.equalsIgnoreCase("10")) {
                    if(group.entryIndex.get(rowKeys.get(i).buildLabel()).value != null && !group.entryIndex.get(rowKeys.get(i).buildLabel()).value.isEmpty()) {
                        // split takes a regular expression, so the bar is escaped. "A|B" gives two
                        // parts, while "A", "A|" or "A|B|C" give one, one or three parts and show
                        // the not-measured text.
                        String[] measuredValues = group.entryIndex.get(rowKeys.get(i).buildLabel()).value.split("\\|");
                        if (measuredValues.length == 2) {
                            String text = "";
                            if (preferFirstLanguage) {
                                text = measuredValues[0];
                            } else {
                                text = measuredValues[1];
                            }
                            label.setText(text);
                        } else {
                            label.setText(context.getString(R.string.vs_value_not_measured));
                        }
                    } else {
                        label.setText(context.getString(R.string.vs_value_not_measured));
                    }
                    layout.addView(label);
                } else if(group.entryIndex.get(rowKeys.get(i).buildLabel()).paId.equalsIgnoreCase("12")) {
                    if(group.entryIndex.get(rowKeys.get(i).buildLabel()).value != null && !group.entryIndex.get(rowKeys.get(i).buildLabel()).value.isEmpty()) {
                        // This local context shadows the field and comes from the label, which was
                        // itself created with the field context.
                        Context context = label.getContext();
                        String rawValue = group.entryIndex.get(rowKeys.get(i).buildLabel()).value;
                        String text = "";
                        if (rawValue != null && !rawValue.isEmpty()) {
                            try {
                                // A non-numeric value makes Long.valueOf throw before text is
                                // assigned, so the catch logs it, text stays empty and the
                                // not-measured text is shown.
                                long timestamp = Long.valueOf(rawValue);
                                // the date is shown only for days other than today
                                if (!DateUtils2.isToday(timestamp)) {
                                    text = "" + DateUtils2.formatDate(context, timestamp) + "\n";
                                }
                                // The time is appended after the optional date, so a timestamp
                                // from today shows only the time and an older one shows date,
                                // newline, time.
                                text = text + DateUtils2.formatTime(context, timestamp);
                            } catch (Exception e) {
                                Logger2.warn("m", "Invalid string, not a timestamp: ".concat(rawValue));
                            }
                        } else {
                            text = "";
                        }
                        if (text != null && !text.isEmpty()) {
                            label.setText(text);
                        } else {
                            label.setText(context.getString(R.string.vs_value_not_measured));
                        }
                    } else {
                        label.setText(context.getString(R.string.vs_value_not_measured));
                    }
                    layout.addView(label);
                } else if(group.entryIndex.get(rowKeys.get(i).buildLabel()).paId.equalsIgnoreCase("13")) {
                    if(group.entryIndex.get(rowKeys.get(i).buildLabel()).value != null && !group.entryIndex.get(rowKeys.get(i).buildLabel()).value.isEmpty()) {
                        Context context = label.getContext();
                        String text = group.entryIndex.get(rowKeys.get(i).buildLabel()).value;
                        if (text != null && !text.isEmpty()) {
                            try {
                                // Code 13 shows only the formatted date; a parse failure resets
                                // text to empty so the not-measured text is shown.
                                text = DateUtils2.formatDate(context, Long.valueOf(text));
                            } catch (Exception e) {
                                Logger2.warn("m", "Invalid string, not a timestamp: ".concat(text));
                                text = "";
                            }
                        } else {
                            text = "";
                        }
                        if (text != null && !text.isEmpty()) {
                            label.setText(text);
                        } else {
                            label.setText(context.getString(R.string.vs_value_not_measured));
                        }
                    } else {
                        label.setText(context.getString(R.string.vs_value_not_measured));
                    }
                    layout.addView(label);
                } else {
                    // Any other paId code shows the value as text, the same way as code 5.
                    if(group.entryIndex.get(rowKeys.get(i).buildLabel()).value != null && !group.entryIndex.get(rowKeys.get(i).buildLabel()).value.isEmpty()) {
                        label.setText(group.entryIndex.get(rowKeys.get(i).buildLabel()).value);
                    } else {
                        label.setText(context.getString(R.string.vs_value_not_measured));
                    }
                    layout.addView(label);
                }
            } else {
                // The history key is recognised by comparing its label, ignoring case, with the
                // current_day string directly followed by the currentmeasurement string.
                String currentDay = context.getString(R.string.current_day);
                String currentMeasurement = context.getString(R.string.currentmeasurement);
                String previousString = currentDay+currentMeasurement;
                if (rowKeys.get(i).buildLabel().equalsIgnoreCase(previousString)) {
                    // Only this key reads the pair's history; a null history or a null or empty
                    // history value shows the not-measured text.
                    if(items.get(position).history == null) {
                        label.setText(context.getString(R.string.vs_value_not_measured));
                    } else {
                        if (items.get(position).history.value == null || items.get(position).history.value.isEmpty()) {
                            label.setText(context.getString(R.string.vs_value_not_measured));
                        } else {
                            label.setText(items.get(position).history.value);
                            if (items.get(position).history.color != null && !items.get(position).history.color.isEmpty()) {
                                try {
                                    String colorCode = items.get(position).history.color;
                                    // A colour without '#' gets one prepended, so "FF0000" becomes
                                    // "#FF0000". Color.parseColor throws IllegalArgumentException
                                    // on an unknown format, which is caught and logged, leaving
                                    // the label without a background.
                                    if (colorCode != null && !colorCode.contains("#")) {
                                        colorCode = "#" + colorCode;
                                    }
                                    int color = Color.parseColor(colorCode);
                                    label.setBackgroundColor(color);
                                } catch (Exception ex) {
                                    ErrorLogger.log("onBindViewHolder: ERR!! ", ex.getMessage(), "m");
                                }
                            }

                        }
                    }
                } else {
                    // Any other key without an entry shows the not-measured text.
                    label.setText(context.getString(R.string.vs_value_not_measured));
                }
                layout.addView(label);
            }
            // A separator goes between adjacent cells only, so n rows produce n-1 lines, level
            // with the label column's. attachToRoot is true, so the inflated line is added to
            // layout directly.
            if (i != rowKeys.size()-1) {
                LayoutInflater.from(layout.getContext()).inflate(R.layout.filter_params_split_vertical_line, layout, true);
            }
        }
    }

    /**
     * Returns null for null, empty or non-numeric text, so callers need one null check instead of
     * their own try block. For example "007" gives 7, while " 7" with a leading space gives null.
     */
    private static Integer parseValue(String raw) {
        try {
            return (raw == null || raw.isEmpty()) ? null : Integer.valueOf(raw);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        // items must be assigned before the RecyclerView asks for the count, or this throws
        // NullPointerException.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // return what type of row this is
        return 0;
    }

    /**
     * The id is the position itself, so an item's id changes when items before it are added or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
