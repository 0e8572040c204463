/*
 * Binds a list of ModuleBase items to RecyclerView rows, each showing a title, a subtitle, an icon
 * loaded from assets, an arrow and an optional status area. The constructor stores the caller's
 * list itself, so the rows follow later changes to it once the adapter is notified. context must
 * be set before binding, because binding reads strings and assets through it. compactLayout is
 * read both when a row is created (which layout) and when it is bound (which icon path). nightMode
 * switches the artwork and the icon source. Three views per row get click listeners tagged 0, 1
 * and 2.
 */
package app.modules2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.CommandDispatcher;

import com.dorsaza.app.digistatmobile.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ModuleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the only view type; getItemViewType returns 0 for every position.
     */
    public static final int VIEW_TYPE_DEFAULT = 0;
    /**
     * When true, onCreateViewHolder inflates module_item_compact and onBindViewHolder takes the
     * icon path from description.
     */
    public boolean compactLayout = false;
    /**
     * This must be non-null before binding, since it serves the prompt string and opens icon
     * assets.
     */
    public Context context;
    public CommandDispatcher listener = null;
    public final ArrayList<ModuleBase> items;
    /**
     * When true, the arrow and status icons use gradient artwork, and a non-empty version string
     * replaces iconPath as the icon asset.
     */
    public boolean nightMode = false;

    public ModuleListAdapter(ArrayList<ModuleBase> items) {
        this.items = items;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        return 0;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.items.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a ModuleViewHolder.
        ModuleViewHolder viewHolder = (ModuleViewHolder) holder;
        ModuleBase currentItem = this.items.get(position);
        viewHolder.title.setText(currentItem.identifier);
        // While a command runs, the subtitle shows the item's label; otherwise it shows the
        // msg_select_status prompt.
        if (currentItem.isCommandRunning()) {
            viewHolder.subtitle.setText(currentItem.getLabel());
        } else {
            viewHolder.subtitle.setText(this.context.getString(R.string.msg_select_status));
        }
        // A pending command always hides the arrow; otherwise the arrow shows only while a command
        // runs.
        if (!currentItem.isCommandPending()) {
            if (this.nightMode) {
                viewHolder.arrow.setImageResource(R.drawable.btn_arrow_gradient);
            } else {
                viewHolder.arrow.setImageResource(R.drawable.btn_arrow_blue);
            }
            if (!currentItem.isCommandRunning()) {
                viewHolder.arrow.setVisibility(View.GONE);
            } else {
                viewHolder.arrow.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.arrow.setVisibility(View.GONE);
        }
        // A status of 0 hides the status area. In night mode the ok icon is used for every nonzero
        // status, and a negative value prints as 0, so -3 shows "0" and 5 shows "5".
        if (currentItem.currentStatus == 0) {
            viewHolder.expandArea.setVisibility(View.GONE);
        } else if (this.nightMode) {
            int statusCode = currentItem.currentStatus;
            if (statusCode <= 0) {
                statusCode = 0;
            }
            viewHolder.statusIcon.setImageResource(R.drawable.ic_ok_gradient);
            viewHolder.description.setText(String.valueOf(statusCode));
            viewHolder.expandArea.setVisibility(View.VISIBLE);
        } else {
            // In day mode a positive status gets the red icon and its number, and a negative one
            // gets the green icon and "0": 4 gives red "4", -2 gives green "0".
            int statusCode2 = currentItem.currentStatus;
            int iconResource = statusCode2 > 0 ? R.drawable.ic_ok_red : R.drawable.ic_ok_green;
            int statusCode3 = statusCode2 > 0 ? statusCode2 : 0;
            viewHolder.statusIcon.setImageResource(iconResource);
            viewHolder.description.setText(String.valueOf(statusCode3));
            viewHolder.expandArea.setVisibility(View.VISIBLE);
        }
        // The icon path is description in compact layout, version in night mode when it is
        // non-empty, and iconPath otherwise. If the asset is missing, the IOException is only
        // printed and the icon keeps whatever drawable the reused view already held.
        try {
            if (!this.compactLayout) {
                if (this.nightMode) {
                    if (currentItem.version == null || currentItem.version.isEmpty()) {
                        viewHolder.icon.setImageDrawable(loadAssetDrawable(currentItem.iconPath));
                    } else {
                        viewHolder.icon.setImageDrawable(loadAssetDrawable(currentItem.version));
                    }
                } else {
                    viewHolder.icon.setImageDrawable(loadAssetDrawable(currentItem.iconPath));
                }
            } else {
                viewHolder.icon.setImageDrawable(loadAssetDrawable(currentItem.description));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each bind creates fresh listeners, each tagged with its own index 0, 1 or 2, so a
        // recycled view never keeps a listener that points at the earlier row.
        viewHolder.container.setOnClickListener(new ModuleClickListener(this, viewHolder, 0));
        viewHolder.spacer.setOnClickListener(new ModuleClickListener(this, viewHolder, 1));
        viewHolder.badge.setOnClickListener(new ModuleClickListener(this, viewHolder, 2));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // viewType is ignored; only compactLayout chooses the layout.
        if (this.compactLayout) {
            view = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.module_item_compact, parent, false);
        } else {
            view = androidx.savedstate.SavedStateHelpers.inflateView(parent, R.layout.module_item, parent, false);
        }
        // The views are looked up once here and kept in the holder, so each bind reuses them
        // without calling findViewById again.
        ModuleViewHolder holder = new ModuleViewHolder(view);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.container = view.findViewById(R.id.container);
        holder.spacer = view.findViewById(R.id.spacer);
        holder.expandArea = view.findViewById(R.id.expandArea);
        holder.statusIcon = (ImageView) view.findViewById(R.id.statusIcon);
        holder.description = (TextView) view.findViewById(R.id.description);
        holder.badge = view.findViewById(R.id.badge);
        holder.arrow = (ImageView) view.findViewById(R.id.arrow);
        return holder;
    }

    /**
     * try-with-resources closes the asset stream even when opening succeeds but decoding throws.
     */
    private Drawable loadAssetDrawable(String path) throws IOException {
        try (InputStream in = this.context.getAssets().open(path)) {
            return Drawable.createFromStream(in, null);
        }
    }

}
