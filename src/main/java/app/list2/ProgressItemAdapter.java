package app.list2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;

import app.backpress.SwitchClickListener;
import app.clicks.MultiTypeHandler;
import ui.menu.MenuEntry;

import java.util.ArrayList;

/**
 * Adapter used to hold a progressive object into the list, with legenda
 */
public final class ProgressItemAdapter extends RecyclerView.Adapter<ProgressItemHolder> {

    /**
     * Listener reference
     */
    public MultiTypeHandler listener = null;

    /**
     * Refer to use alternative layout for the adapter
     */
    public boolean useAltLayout = false;

    /**
     * Model for the adapter (menu items)
     */
    public final ArrayList<MenuEntry> items;

    public ProgressItemAdapter(ArrayList<MenuEntry> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ProgressItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item;

        // select the used template
        if (useAltLayout) {
            item = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.menu_item_standard, parent, false);
        } else {
            item = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.menu_item_progressive, parent, false);
        }
        final ProgressItemHolder holder = new ProgressItemHolder(item);

        // save into holder
        holder.icon = item.findViewById(R.id.icon);
        holder.label = item.findViewById(R.id.value_label);

        // progress is left null for the alternative layout, so any code touching it must first
        // check useAltLayout as bind does.
        if (!useAltLayout) {
            holder.progress = item.findViewById(R.id.progress_indicator);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ProgressItemHolder holder, int position) {
        MenuEntry current = items.get(position);

        final Drawable icon;
        // A null icon clears whatever image the recycled holder already shows.
        if ((icon = current.icon) != null) {
            holder.icon.setImageDrawable(icon);
        } else {
            holder.icon.setImageDrawable(null);
        }

        // check if time string is filled
        if (current.timeText != null &&
                !current.timeText.isEmpty()) {
            holder.label.setText(current.timeText);
        } else {
            // set empty string
            holder.label.setText("");
        }



        // A selected item shows its icon and hides the spinner. An unselected one shows the
        // spinner and hides the icon. This applies only in the progressive layout.
        boolean selected = current.selected;

        // the progress indicator exists only in the progressive layout
        if (!useAltLayout) {
            if (selected) {
                holder.progress.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.progress.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.GONE);
            }
        }

        // set listener to the object
        final MultiTypeHandler localRef;

        // listener only decides whether a click handler is set. The handler receives code 14, this
        // adapter and the item, but not the listener itself.
        if ((localRef = listener) != null) {
            // handle clicks on item
            holder.icon.setOnClickListener(
                    new SwitchClickListener(14, this, current));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

}
