/*
 * Shows one icon per ItemGroup, all from a single small image layout. The shared enabled flag sets
 * the picture and the clickability of every row alike. When enabled is false, each icon shows
 * enabledIcon and, if listener is set, gets a SwitchClickListener of mode 12 carrying its group.
 * When enabled is true, each icon shows disabledIcon and has no click action.
 */
package app.list2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.backpress.SwitchClickListener;
import app.clicks.DispatchingCallback;
import app.content.model.ItemGroup;

import com.dorsaza.app.digistatmobile.R;

import java.util.ArrayList;

public final class ImageAdapter extends RecyclerView.Adapter {

    public ArrayList items;
    public DispatchingCallback listener;
    public Drawable disabledIcon;
    public Drawable enabledIcon;
    public boolean enabled;

    /**
     * Ids equal positions, so an id follows the position, not the group.
     */
    @Override public final long getItemId(int position) { return position; }

    @Override public final int getItemCount() { return items.size(); }

    @Override public final int getItemViewType(int position) { return 0; }

    @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageHolder imageHolder = (ImageHolder) holder;
        ItemGroup group = (ItemGroup) items.get(position);
        boolean isEnabled = enabled;
        // Clearing first stops a recycled holder from keeping the click action of the group it
        // showed before.
        imageHolder.icon.setOnClickListener(null);
        if (!isEnabled) {
            if (this.listener != null) imageHolder
                    .icon.setOnClickListener(new SwitchClickListener(12, this, group));
            imageHolder.icon.setImageDrawable(enabledIcon);
        } else {
            imageHolder.icon.setImageDrawable(disabledIcon);
        }
    }

    @Override public final ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.image_list_item_small, parent, false);
        ImageHolder holder = new ImageHolder(v);
        holder.icon = (ImageView) v.findViewById(R.id.img_delete_btn);
        return holder;
    }
}
