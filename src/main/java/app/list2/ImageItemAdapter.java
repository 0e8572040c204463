package app.list2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;

import ui.menu.MenuEntry;

import java.util.ArrayList;

/**
 * Adapter used to hold an image list, each image with its label
 */
public final class ImageItemAdapter extends RecyclerView.Adapter<ImageItemHolder> {

    /**
     * Listener reference
     */
    public ItemCallbacks listener = null;

    /**
     * Refer to use alternative layout for the adapter
     */
    public boolean useAltLayout = false;

    /**
     * Model for the adapter (menu items)
     */
    public final ArrayList<MenuEntry> items;

    public ImageItemAdapter(ArrayList<MenuEntry> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ImageItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // check inflater version to use
        View item;
        // The flag is read only when holders are created, so changing it later affects only newly
        // created holders.
        if (!useAltLayout) {
            item = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.menu_item_standard, parent, false);
        } else {
            item = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.menu_item_side, parent, false);
        }
        final ImageItemHolder holder = new ImageItemHolder(item);

        // save into holder
        holder.icon = item.findViewById(R.id.icon);
        holder.label = item.findViewById(R.id.value_label);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageItemHolder holder, int position) {
        MenuEntry current = items.get(position);

        final Drawable icon;
        // A null icon clears whatever image the recycled holder already shows.
        if ((icon = current.icon) != null) {
            holder.icon.setImageDrawable(icon);
        } else {
            holder.icon.setImageDrawable(null);
        }

        // An audio entry says what a tap does: stop while it plays, else play.
        if (current.mediaType == 3) {
            holder.icon.setContentDescription(holder.icon.getContext().getString(
                    current.selected ? R.string.vt_audio_stop : R.string.vt_audio_play));
        } else {
            holder.icon.setContentDescription(null);
        }

        // check if time string is filled
        if (current.timeText != null &&
                !current.timeText.isEmpty()) {
            holder.label.setText(current.timeText);
        } else {
            // set empty string
            holder.label.setText("");
        }

        // set listener to the object
        final ItemCallbacks localRef;

        // A new listener is created per bind so clicks refer to the item now bound. When no
        // listener is set, the icon's listeners are left as they are.
        if ((localRef = listener) != null) {
            ImageItemListener adapter = new ImageItemListener();
            adapter.pressed = false;
            adapter.listener = localRef;
            adapter.item = current;

            // handle clicks on item
            holder.icon.setOnClickListener(adapter);

            // handle long click
            holder.icon.setOnLongClickListener(adapter);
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
