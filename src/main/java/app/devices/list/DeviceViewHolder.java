/*
 * Holds the views of one device card and switches the card between collapsed and expanded.
 * showCollapsed and showExpanded set the arrow icons and the params container, write the new state
 * into DeviceInfo.expanded, and then call updateLoader, which reads that flag back together with
 * the adapter's startTime. While an expanded card has no params, the loader is shown until more
 * than 10 seconds have passed since the adapter last created a holder, and the timeout view after
 * that; in every other case both are hidden.
 */
package app.devices.list;

import com.dorsaza.app.digistatmobile.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.archive.Logger2;
import app.ui.util2.DateUtils2;
import devices.DeviceInfo;
import toasts.ToastUtils;

public final class DeviceViewHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView title;
    public final CardView card;
    public final ViewGroup container;
    public final View loader;
    public final ImageView collapseIcon;
    public final ImageView expandIcon;
    public final View timeoutView;

    public final DeviceAdapter adapter;

    /**
     * Every child is looked up once here so each bind reuses the references.
     */
    public DeviceViewHolder(DeviceAdapter adapter, @NonNull View view) {
        super(view);
        this.adapter = adapter;
        icon = view.findViewById( R.id.itemDeviceTypeIcon);
        title = view.findViewById( R.id.itemDeviceTextTitle);
        card = view.findViewById(R.id.itemDeviceCard);
        container = view.findViewById(R.id.itemDeviceLayoutParams);
        loader = view.findViewById(R.id.itemDeviceLoader);
        collapseIcon = view.findViewById(R.id.itemDeviceCollapsed);
        expandIcon = view.findViewById(R.id.itemDeviceExpanded);
        timeoutView = view.findViewById(R.id.itemDeviceTimeOutLayout);
        // item_device also holds the Rules' row, hidden; this row shows the device card.
        card.setVisibility(View.VISIBLE);
    }
    /**
     * The flag is written before updateLoader because updateLoader decides from
     * DeviceInfo.expanded, not from the current views.
     */
    public final void showCollapsed(DeviceInfo info) {
        collapseIcon.setVisibility(View.VISIBLE);
        expandIcon.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
        timeoutView.setVisibility(View.GONE);
        info.expanded = false;
        updateLoader(info);
    }

    /**
     * doFlip runs ToastUtils.animateIn on the container; the adapter's bind passes false. The
     * loader and timeout views are left to updateLoader.
     */
    public final void showExpanded(boolean doFlip, DeviceInfo info) {
        collapseIcon.setVisibility(View.GONE);
        expandIcon.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
        if(doFlip) ToastUtils.animateIn(container, 250);
        info.expanded = true;
        updateLoader(info);
    }

    public final void updateLoader(DeviceInfo deviceInfo) {
        boolean isExpanded = DeviceAdapter.isExpanded(deviceInfo);
        // l and timeoutFlag only feed the log line; the branch below computes the same test again.
        long l = (DateUtils2.nowEpochSeconds() - adapter.startTime) * 1000;
        // startTime is in whole seconds, so the limit is passed only at 11 seconds or more: 10 s
        // elapsed gives 10000, which is not greater.
        boolean timeoutFlag = l > 10_000L;

        Logger2.verbose("b",String.format("handleLoader: isExpanded=%s, timeoutReacher=%s", isExpanded, timeoutFlag));

        // Only an expanded card with no params shows either indicator.
        if(DeviceAdapter.isExpanded(deviceInfo) && deviceInfo.params.size() < 1) {
            boolean mode = (DateUtils2.nowEpochSeconds() - adapter.startTime) * 1000 > 10_000;
            if(!mode) {
                // The visibility checks stop repeated calls from re-running anything, so the
                // timeout animation plays only on its first switch to visible.
                if(loader.getVisibility() != View.VISIBLE) {
                    loader.setVisibility(View.VISIBLE);
                    timeoutView.setVisibility(View.GONE);
                }
            } else {
                if(timeoutView.getVisibility() != View.VISIBLE) {
                    loader.setVisibility(View.GONE);
                    ToastUtils.animateIn(timeoutView, 250);
                    timeoutView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Collapsed cards, and expanded ones that already have params, hide both indicators.
            loader.setVisibility(View.GONE);
            timeoutView.setVisibility(View.GONE);
        }
    }
}
