/*
 * Turns a list of ScheduledItem objects into RecyclerView rows. getItemViewType picks one of six
 * view types from the item's timing code, its history, whether it is active at serverTimestamp,
 * and its enabled flag. onCreateViewHolder maps each type to a layout and to a compact or full
 * holder. onBindViewHolder fills the texts and attaches ItemClickListener instances, which call
 * back into listener when clicked. items must be set before the adapter is queried, and
 * serverTimestamp decides the active or inactive choice.
 */
package app.list2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.archive.Logger2;
import app.clicks.DispatchingCallback;
import app.content.model.ScheduledItem;
import formatting.MessageFormatter;
import app.ui.util2.DateUtils2;

import com.dorsaza.app.digistatmobile.R;

import java.util.ArrayList;
import java.util.Locale;

public final class DatasetAdapter extends RecyclerView.Adapter {

    /**
     * Rows in display order. getItemCount and every bind index straight into this list, so it must
     * be non-null.
     */
    public ArrayList<ScheduledItem> items;
    /**
     * Receives the history and add actions through ItemClickListener; while it is null, the
     * attached click listeners do nothing.
     */
    public DispatchingCallback listener;
    /**
     * Reference time passed to isActiveAt, both when picking the view type and when choosing
     * between the previous and last window wording.
     */
    public long serverTimestamp;

    @Override
    public final int getItemCount() { return this.items.size(); }

    /**
     * The timing code decides first. Code 2 gives 5 with history, else 3. Code 3 gives 0 with
     * history, else 3. Any other code gives 1 if the item is active at serverTimestamp, else 2.
     * For example, an enabled item with code 3 and history gets 0, the compact expiring layout,
     * while an inactive item with code 7 gets 2, the expiring-soon full layout.
     */
    @Override public final int getItemViewType(int position) {
        String viewDesc;
        ScheduledItem item = this.items.get(position);
        int viewType;
        if (item.timingCode() == 2) {
            if (item.hasHistory()) viewType = 5;
            else viewType = 3;
        } else if (item.timingCode() != 3) {
            if (item.isActiveAt(this.serverTimestamp)) viewType = 1;
            else viewType = 2;
        }
        else if (item.hasHistory()) viewType = 0;
        else viewType = 3;

        // Disabled items override every earlier choice, so they always get type 4 and therefore a
        // FullItemHolder, whatever their timing code.
        if (!item.enabled) viewType = 4;
        Locale locale = Locale.getDefault();
        viewDesc = "getItemViewType: pos=%d, viewType=%d, serverTimestampUTC=%d, dataset=%s";
        viewDesc = String.format(locale, viewDesc, position, viewType, this.serverTimestamp, item);
        Logger2.verbose("f",viewDesc);
        return viewType;
    }

    @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View.OnClickListener expireIntervalClickListener;
        View.OnClickListener addClickListener;
        BaseItemHolder baseItemHolder = (BaseItemHolder) holder;
        Context viewContext; String viewContentPrompt;
        Locale locale = Locale.getDefault();
        ScheduledItem item = this.items.get(position);
        // The recomputed type only feeds the debug line; the layout branch below is chosen by the
        // holder's class.
        int viewType = this.getItemViewType(position);
        viewContentPrompt = String.format(locale,
                "onBindView: pos: %d, viewType: %d, isHistoryAvailable: %s, isEnabled: %s",
                position, viewType, item.enabled, item.hasHistory());
        Logger2.debug("f", viewContentPrompt);
        // The history listener, mode 0, exists only when there is history to open. Passing null
        // clears any listener a recycled view still carried.
        if (item.hasHistory()) expireIntervalClickListener = new ItemClickListener(this, item, 0);
        else expireIntervalClickListener = null;

        // Adding is allowed only for enabled items, except an item with timing code 2 and history,
        // whose row opens history instead.
        boolean isDatasetEnabled = (item.enabled);
        if ( isDatasetEnabled) {
            if (item.timingCode() == 2) {
                if (item.hasHistory()) isDatasetEnabled = !isDatasetEnabled;
            }
        }
        if (isDatasetEnabled) addClickListener = new ItemClickListener(this, item, 1);
        else addClickListener = null;

        // baseItemHolder is either a CompactItemHolder or a FullItemHolder
        if (baseItemHolder instanceof CompactItemHolder) {
            CompactItemHolder compactItemHolder = (CompactItemHolder) baseItemHolder;
            compactItemHolder.titleView.setText(item.name);
            viewContext = compactItemHolder.titleView.getContext();
            compactItemHolder.footerView.setOnClickListener(expireIntervalClickListener);
            compactItemHolder.bodyView.setOnClickListener(addClickListener);
            // Compact rows come only from types 0, 3 and 5, so the item here is always enabled.
            // Timing code 2 covers types 3 and 5.
            if (item.timingCode() == 2)
            {
                if (item.hasHistory()) {
                    // For timing code 2 with history, the whole body opens history, replacing the
                    // null add listener set just above.
                    compactItemHolder.bodyView.setOnClickListener(expireIntervalClickListener);
                    viewContentPrompt = viewContext.getString(R.string.vs_ux_reading_replaced);
                    viewContentPrompt = String.format(viewContentPrompt, DateUtils2.formatDate(viewContext, item.expireTimestamp()));
                } else {
                    viewContentPrompt = viewContext.getString(R.string.vs_ux_msg_dataset_not_available);
                }
            } else {
                // Any other timing code reaching here is 3 (types 0 and 3). With history, the
                // subtitle shows the reading count and the expiry date.
                if (item.hasHistory()) {
                    viewContentPrompt = viewContext.getString(R.string.vs_ux_multiple_readings_expires);
                    viewContentPrompt = String.format(viewContentPrompt,
                            item.historyCount,
                            DateUtils2.formatDate(viewContext, item.expireTimestamp()));
                } else {
                    viewContentPrompt = viewContext.getString(R.string.vs_ux_no_readings_expires);
                }
            }
           compactItemHolder.subtitleView.setText(viewContentPrompt);

        } else {
            FullItemHolder fullItemHolder = (FullItemHolder) baseItemHolder;
            fullItemHolder.titleView.setText(item.name);
            viewContext = fullItemHolder.titleView.getContext();
            // Full rows split the actions: the body adds, while the footer, header and icon all
            // open history.
            fullItemHolder.bodyView.setOnClickListener(addClickListener);
            fullItemHolder.footerView.setOnClickListener(expireIntervalClickListener);
            fullItemHolder.headerView.setOnClickListener(expireIntervalClickListener);
            fullItemHolder.iconView.setOnClickListener(expireIntervalClickListener);
            // The icon appears only when there is history, matching the only case in which its
            // listener is non-null.
            fullItemHolder.iconView.setVisibility((item.hasHistory() ? View.VISIBLE : View.GONE));

            String timeStr = new String("");

            // If the expiry falls today, only the time is shown. Otherwise, an empty lastEntryUtc
            // gives the not-available text, and anything else gives the time, a space and the
            // date.
            timeStr = DateUtils2.isToday(item.expireTimestamp())
                    ? DateUtils2.formatTime(viewContext, item.expireTimestamp())
                    : item.lastEntryUtc.isEmpty()? viewContext.getString(R.string.vs_private_reading_not_last_available):
                DateUtils2.formatTime(viewContext, item.expireTimestamp()) +" "+ DateUtils2.formatDate(viewContext, item.expireTimestamp());

            boolean isBehind1Window = item.isActiveAt(this.serverTimestamp);
            // The interval arrives as text; Integer.parseInt throws NumberFormatException unless
            // it is a whole number.
            int intervalMinutes = Integer.parseInt(item.intervalMinutes);
            String timeUnit = viewContext.getString(R.string.vs_ux_minutes);
            viewContext.getString(isBehind1Window ? R.string.vs_ux_within_the_previous  : R.string.vs_ux_within_the_last);
            // Only whole hours of two or more switch the unit. For example, 180 becomes 3 hours,
            // while 90 and 60 stay in minutes.
            if (intervalMinutes >= 60 * 2 && intervalMinutes % 60 == 0) {
                intervalMinutes /= 60;
                timeUnit = viewContext.getString(R.string.vs_ux_hours);
            }
            // Enabled full rows are types 1 and 2; a disabled item is always type 4 and takes the
            // else branch.
            if (item.enabled) {
                viewContentPrompt = String.format(viewContext.getString(R.string.vs_ux_full_reading_expires_details),
                        MessageFormatter.format(intervalMinutes, ""), timeUnit,
                        viewContext.getString(isBehind1Window ? R.string.vs_ux_within_the_previous: R.string.vs_ux_within_the_last), timeStr);
                // With no last entry, a different template receives the same four arguments. In
                // that case timeStr already holds the not-available text, unless the expiry is
                // today.
                if (item.lastEntryUtc.isEmpty()) viewContentPrompt = String.format(viewContext.getString(R.string.vs_finding_last_entry),
                        MessageFormatter.format(intervalMinutes, ""), timeUnit,
                        viewContext.getString(isBehind1Window ? R.string.vs_ux_within_the_previous  : R.string.vs_ux_within_the_last), timeStr);
            } else {
                // Disabled rows show the history count and the expiry date instead of interval
                // wording.
                viewContentPrompt = viewContext.getString(R.string.vs_ux_multiple_readings_expires_full);
                viewContentPrompt = String.format(viewContentPrompt, item.historyCount,
                        DateUtils2.formatDate(viewContext, item.expireTimestamp()));

            }
            fullItemHolder.subtitleView.setText(viewContentPrompt);
            }
        }

    /**
     * Types 0, 3 and 5 inflate compact layouts; types 1, 2 and 4 inflate full ones. Any other view
     * type returns a null holder.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseItemHolder holder = null;
        View viewItem;
        switch (viewType) {
            case 0:
                viewItem = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.dataset_compact_expiring, parent, false);
                return new CompactItemHolder(viewItem);

            case 1:
                viewItem = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.dataset_normal_reading, parent, false);
                return new FullItemHolder(viewItem);

            case 2:
                viewItem = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.dataset_expiring_soon, parent, false);
                return new FullItemHolder(viewItem);

            case 3:
                viewItem = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.dataset_post, parent, false);
                return new CompactItemHolder(viewItem);

            case 4:
                viewItem = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.dataset_disabled, parent, false);
                return new FullItemHolder(viewItem);
            case 5:
                viewItem = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.dataset_compact_expired, parent, false);
                return new CompactItemHolder(viewItem);

        }
        return holder;
    }
}
