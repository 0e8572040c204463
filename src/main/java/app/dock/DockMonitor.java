package app.dock;

import app.dialog.ContextHolderBase;

import app.archive.Logger2;

import android.content.Intent;
import android.content.IntentFilter;

import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper;
import com.dorsaza.app.digistatmobile.manager.dock.DGMDockReceiver;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

/**
 * A class responsible to check if the terminal is docked or not.
 * Requires a special broadcast receiver.
 *
 */

public final class DockMonitor extends ContextHolderBase {
    /** true if the dock support is enabled */
    public boolean enabled;

    /** true if the terminal is currently docked */
    public boolean docked;

    /** the broadcast receiver responding to dock changes */
    public DGMDockReceiver dockReceiver;

    /* ---------------------------------------------------------------------------
     *
     *      constructor & destructor
     *
     * ---------------------------------------------------------------------------
     */

    public DockMonitor(Object ctx) {
        super(ctx);
    }

    /**
     * Unregisters the dock receiver only when both the holder and the receiver are set. Clearing
     * the field makes a second release skip the unregister call.
     */
    @Override
    public final void release() {
        // unregister broadcast receiver
        DGMService service = (DGMService) holder;
        if (service != null && null != this.dockReceiver) {
            service.unregisterReceiver(this.dockReceiver);
            this.dockReceiver = null;
        }

        // The base release runs last, after the holder has been used for the unregister call.
        super.release();
    }

    /* ---------------------------------------------------------------------------
     *
     *      updating docking state
     *
     * ---------------------------------------------------------------------------
     */

    /**
     * it manages the actions needed when the device is docked.
     * @param docked true if terminal is currently in charging/docked state
     */
    public final void setDockingMode(boolean docked) {
        // Availability handling and idle logout run only when dock support is enabled.
        if(enabled) {
            DGMService service = (DGMService) holder;
            if(service != null) {
                // Availability is refreshed only on a real change, so repeated calls with the same
                // state skip it.
                if(this.docked != docked) {
                    this.docked = docked;

                    // force availability depending on dock state
                    Logger2.verbose("DGMService", "doForceAvailability");
                    DomainModule domainModule = (DomainModule) service.moduleRegistry.getModule("Domain");
                    // Availability is expected to equal !docked, and a refresh is requested only
                    // when the Domain module disagrees.
                    if(domainModule != null && domainModule.available != !docked) {
                        service.switchAvailability();
                    }
                }

                // automatic logout if device was plugged while idle
                if(docked && ((DGMService) holder).isIdle()) {
                    ((DGMService) holder).logout();
                }
            }
        }
        // This block runs on every call, even when dock support is disabled or the state did not
        // change, so each call stores a clinical log event.
        DGMService service = (DGMService) holder;
        if(service != null) {
            Logger2.verbose("DGMService", "updateDockingMode: " + (docked ? "plugged" : "unplugged"));

            // store notification for clinical log
            DGMClinicalLogHelper.getInstance(service).storeEvent(
                    docked ? DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_DOCK_PLUG
                            : DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_DOCK_UNPLUG, "");

            // enabled only while undocked
            boolean unlocked = service.alarmNotifier.alarmEnabled = !docked;
            // The alarm notifier and the alarm settings share one flag: true while undocked, false
            // while docked.
            service.alarmSettings.alertsEnabled = unlocked;
        }
    }

    /**
     * it gets the current device status to retrieve the docking state
     * @return 	true if terminal is on docking station
     */
    public final boolean refreshDockedStatus() {
        // Returns false when there is no holder or dock support is disabled.
        if ((holder != null) && enabled) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_DOCK_EVENT);

            // A null receiver registers nothing and returns the current sticky dock intent, or
            // null if none has been broadcast.
            Intent dockStatus = ((DGMService) holder).registerReceiver(null, filter);
            if (dockStatus != null) {
                int dockState = dockStatus.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);

                // A missing extra reads as -1. Both -1 and undocked count as not docked, and any
                // other dock state counts as docked.
                return dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED
                        && dockState != -1;
            } else {
                // No sticky dock intent is treated as not docked.
                Logger2.warn("a", "refreshDockedStatus: cannot register receiver, is it an emulator?");
                return false;
            }
        } else {
            return false;
        }
    }
}
