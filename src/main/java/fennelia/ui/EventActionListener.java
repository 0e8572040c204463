/*
 * Turns an action number fixed at construction into a call on the DeviceListFragment that the
 * DiaryFragment holder returns at click time. Actions 0 and 3 open the device's history, and 1 and
 * any unlisted number confirm its removal. Action 2 confirms silencing the alarms of the device's
 * monitored devices.
 */
package fennelia.ui;

import android.view.View;

import app.archive.Logger2;
import app.fennelia.ui.DeviceListFragment;
import device.Device;

/**
 * A click listener that forwards an action on a {@link Device} to the
 * {@link DeviceListFragment} attached to the holder
 */

public final class EventActionListener implements View.OnClickListener {

    public final DiaryFragment holder;
    public final Device event;
    public final int action;

    public EventActionListener(DiaryFragment holder, Device event, int action) {
        this.action = action;
        this.holder = holder;
        this.event = event;
    }

    @Override
    public final void onClick(View view) {

        DeviceListFragment listener;

        // Each case fetches the listener when the click happens, so a fragment attached or
        // detached after this object was built is taken into account. A null listener only logs a
        // warning, and the click does nothing else.
        switch (action) {
            case 0:
                listener = holder.getListener();
                if (listener != null) {
                    listener.openDeviceHistory(event);
                } else {
                    Logger2.warn("k", "onClick: WARN: no listener attached to the event!");
                }
                break;
            case 1:
                listener = holder.getListener();
                if (listener != null) {
                    listener.confirmDeviceRemoval(event);
                } else {
                    Logger2.warn("k", "onClick: WARN: no listener attached to the event!");
                }
                break;
            case 2:
                listener = holder.getListener();
                if (listener != null) {
                    listener.confirmSilenceAlarms(event.getMonitoredDevices());
                } else {
                    Logger2.warn("k", "onClick: WARN: no listener attached to the event!");
                }
                break;
            case 3:
                listener = holder.getListener();
                if (listener != null) {
                    listener.openDeviceHistory(event);
                } else {
                    Logger2.warn("k", "onClick: WARN: no listener attached to the event!");
                }
                break;
            // Any other action, for example 4 or -1, falls back to removal. EventItemClickListener
            // maps the same numbers differently: it sends 2 to history and unlisted numbers to
            // silencing.
            default:
                listener = holder.getListener();
                if (listener != null) {
                    listener.confirmDeviceRemoval(event);
                } else {
                    Logger2.warn("k", "onClick: WARN: no listener attached to the event!");
                }
                break;
        }

    }
}
