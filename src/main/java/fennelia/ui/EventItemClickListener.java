/*
 * Turns an action number fixed at construction into a call on the DeviceListFragment that the
 * DiaryFragment holder returns when clicked. Cases 0 and 2 open the device history, and 1 and 3
 * confirm its removal. Any other number confirms silencing the alarms of its monitored devices.
 */
package fennelia.ui;

import android.view.View;

import app.archive.Logger2;
import app.fennelia.ui.DeviceListFragment;
import device.Device;

/**
 * A {@link View.OnClickListener} that forwards an action on a {@link Device} to the
 * {@link DeviceListFragment} attached to the holder
 */


public final class EventItemClickListener implements View.OnClickListener {

    public final DiaryFragment holder;
    public final Device event;
    public final int action;

    public EventItemClickListener(DiaryFragment holder, Device event, int action) {
        this.action = action;
        this.holder = holder;
        this.event = event;
    }

    @Override
    public final void onClick(View v) {

        DeviceListFragment listener;

        // Each case asks the holder for its listener at click time rather than caching it; when
        // none is attached, a warning is logged and nothing else happens.
        switch (action) {
            case 0:
                listener = holder.getListener();
                if (listener != null) {
                    listener.openDeviceHistory(event);
                } else {
                    Logger2.warn("q", "onClick: WARN: no listener attached to the event!");
                }
                break;
            case 1:
                listener = holder.getListener();
                if (listener != null) {
                    listener.confirmDeviceRemoval(event);
                } else {
                    Logger2.warn("q", "onClick: WARN: no listener attached to the event!");
                }
                break;
            case 2:
                listener = holder.getListener();
                if (listener != null) {
                    listener.openDeviceHistory(event);
                } else {
                    Logger2.warn("q", "onClick: WARN: no listener attached to the event!");
                }
                break;
            case 3:
                listener = holder.getListener();
                if (listener != null) {
                    listener.confirmDeviceRemoval(event);
                } else {
                    Logger2.warn("q", "onClick: WARN: no listener attached to the event!");
                }
                break;
            // Here the fallback silences alarms, while EventActionListener's fallback confirms
            // removal, so the same number, such as 5, triggers different actions in the two
            // classes.
            default:
                listener = holder.getListener();
                if (listener != null) {
                    listener.confirmSilenceAlarms(event.getMonitoredDevices());
                } else {
                    Logger2.warn("q", "onClick: WARN: no listener attached to the event!");
                }
                break;
        }
    }
}
