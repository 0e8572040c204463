/*
 * Shows a flat list of DeviceInfo objects in ThumbnailHolder rows. Each row has a name, a labelled
 * serial, a labelled code or fallback, and an icon. Each bind attaches a fresh SwitchClickListener
 * for that row's device. items must be assigned before the adapter is queried. context is needed
 * whenever showIcons is true, because tinted icons are resolved through it.
 */
package app.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.backpress.SwitchClickListener;
import app.dataset.Tools;
import app.ui.dispatch.DeviceInfo;

import com.dorsaza.commonlib.IGenericClickListener;

import recycler.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.Objects;

public final class SimpleAdapter extends BaseRecyclerAdapter {
    public static final int DEFAULT_VIEW_TYPE = 0;
    public ArrayList items = null;
    /**
     * Used only for the tinted-icon path. Text resources come from the icon view's own context
     * instead.
     */
    public Context context = null;
    public IGenericClickListener clickListener = null;
    public boolean showIcons = false;

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ThumbnailHolder thumbnailHolder = (ThumbnailHolder) viewHolder;
        DeviceInfo deviceInfo = (DeviceInfo) this.items.get(i);
        thumbnailHolder.nameView.setText(deviceInfo.getName());
        // This plain serial is overwritten further down by the labelled serial text.
        thumbnailHolder.statusView.setText(deviceInfo.getSerial());
        if (this.showIcons) {
            // requireNonNull throws NullPointerException if computeLength names no drawable. The
            // drawable is tinted gray and drawn with CENTER scaling.
            Drawable drawable = ContextCompat.getDrawable(this.context, deviceInfo.computeLength());
            Objects.requireNonNull(drawable);
            drawable.setTint(Color.parseColor("#848484"));
            ImageView imageView = thumbnailHolder.icon;
            imageView.setImageDrawable(drawable);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            ImageView imageView2 = thumbnailHolder.icon;
            imageView2.setImageResource(Tools.getIconRes(Tools.parseType(deviceInfo.sourceId), false));
        }
        Context context = thumbnailHolder.icon.getContext();
        thumbnailHolder.statusView.setText(context.getString(2131952112) + ": " + deviceInfo.getSerial());
        // The code line shows the device's code when hasCode is true, otherwise a fallback string
        // resource.
        thumbnailHolder.detailView.setText(context.getString(2131952110) + ": " + (deviceInfo.hasCode() ? deviceInfo.code : context.getString(2131952665)));
        // The listener is replaced on every bind, so a recycled row always acts on the device it
        // currently shows.
        thumbnailHolder.itemView.setOnClickListener(new SwitchClickListener(7, this, deviceInfo));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View viewInflateView = androidx.savedstate.SavedStateHelpers.inflateView(viewGroup, 2131493189, viewGroup, false);
        ThumbnailHolder thumbnailHolder = new ThumbnailHolder(viewInflateView);
        thumbnailHolder.icon = (ImageView) viewInflateView.findViewById(2131297069);
        thumbnailHolder.nameView = (TextView) viewInflateView.findViewById(2131297981);
        thumbnailHolder.statusView = (TextView) viewInflateView.findViewById(2131297978);
        thumbnailHolder.detailView = (TextView) viewInflateView.findViewById(2131297980);
        return thumbnailHolder;
    }
}
