/*
 * Handles clicks on a DeviceEventsAdapter row. It uses the adapter's callbackHandler, whose owner
 * is cast to DeviceListFragment, and the holder's position as read when the click happens. Action
 * 0 searches the fragment's current bed for the device named by the event and acts only on an
 * exact single match. The other path passes the bed and the event to the fragment's SCMActivity.
 */
package fennelia.ui;

import android.view.View;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;

import app.dataset.Tools;
import app.fennelia.ui.BaseSCMFragment;
import app.fennelia.ui.DeviceListFragment;
import app.version3.DeviceType;
import app.archive.Logger2;
import app.vitals.row.CallbackHandler;
import app.util.ToastUtils;
import device.Device;
import device.DeviceEvent;

import java.util.Iterator;

/**
 * A click listener of a row of {@link DeviceEventsAdapter}. Action 0 opens the history of the
 * single device the event belongs to; any other action shows the event in {@link SCMActivity}.
 */
public final class EventClickListener implements View.OnClickListener {

    public final DeviceEventsAdapter adapter;
    public final EventViewHolder holder;
    public final int action;

    public EventClickListener(DeviceEventsAdapter adapter, EventViewHolder holder, int action) {
        this.action = action;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {

        switch (action) {
            case 0: {
                // Read at click time, so a row that moved since binding still maps to its current
                // event; a holder that is no longer bound reports a negative position.
                int adapterPosition = holder.getAdapterPosition();
                CallbackHandler handler = adapter.callbackHandler;
                // Without a handler or a current position the click does nothing.
                if (handler != null && adapterPosition >= 0) {
                    DeviceEvent event = (DeviceEvent) adapter.items.get(adapterPosition);
                    // User events have no device to look up, so they are only logged.
                    if (Tools.parseType(event.details.name) != DeviceType.USER_EVENT) {
                        DeviceListFragment fragment = (DeviceListFragment) handler.owner;

                        // look for the devices matching the name and address of the event
                        Iterator iterator = fragment.currentBed.getDevicesList().iterator();
                        Device found = null;
                        int counter = 0;
                        Tools info = event.details;
                        // The loop scans every device instead of stopping at the first match, so
                        // that duplicates are counted; found keeps the last match and is used only
                        // when counter is 1.
                        while (iterator.hasNext()) {
                            Device device = (Device) iterator.next();
                            String name = device.name;
                            // A null device id is compared as empty, so it matches an event whose
                            // serial is empty.
                            String address = device.getDeviceId() == null ? "" : device.getDeviceId();
                            // name.equals needs a non-null device name, and an event with a null
                            // subtype or serial never matches.
                            if (name.equals(info.subtype) && address.equals(info.serial)) {
                                counter++;
                                found = device;
                            }
                        }

                        Logger2.debug("i",
                                String.format("onClick: counter: %d, devices: %s, item=%s", counter,
                                        fragment.currentBed.getDevicesList().size(), event));

                        // For example, one match opens that device's history and zero matches show
                        // the not-found toast with the subtype. Two or more matches only log a
                        // debug message, so the user sees no response.
                        if (counter == 1) {
                            fragment.openDeviceHistory(found);
                            return;
                        }
                        if (counter == 0) {
                            ToastUtils.showToast(fragment.getActivity(),
                                    String.format(fragment.getString(R.string.device_not_found), info.subtype));
                            return;
                        }
                        Logger2.debug("i", "onClick: WARN: found more than one device!");
                        return;
                    }
                    Logger2.verbose("i", "onClick: click skipped, user event detected");
                }
                return;
            }
            default: {
                int adapterPosition = holder.getAdapterPosition();
                CallbackHandler handler = adapter.callbackHandler;
                if (handler != null && adapterPosition >= 0) {
                    DeviceEvent event = (DeviceEvent) adapter.items.get(adapterPosition);
                    // This path neither checks for user events nor searches devices. It needs the
                    // fragment's activity and skips the snapshot when the fragment has none.
                    BaseSCMFragment fragment = (DeviceListFragment) handler.owner;
                    SCMActivity scmActivity = fragment.activity;
                    if (scmActivity != null) {
                        scmActivity.showSnapshot(fragment.currentBed, event);
                    }
                }
                return;
            }
        }
    }
}
