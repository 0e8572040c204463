/*
 * Turns dock broadcasts into a docked or undocked flag and passes it to a DockMonitor through
 * setDockingMode. The monitor is held only weakly, so a registered receiver does not keep it
 * alive; events that arrive after it is collected are logged and dropped.
 */
package com.dorsaza.app.digistatmobile.manager.dock;

import app.dock.DockMonitor;

import app.archive.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public class DGMDockReceiver extends BroadcastReceiver {

    // --- PUBLIC FIELDS -----------------------------------------------------------------------------------------------------------------------------------------------

    public final WeakReference<DockMonitor> targetRef;

    // --- PUBLIC CONSTRUCTORS -----------------------------------------------------------------------------------------------------------------------------------

    public DGMDockReceiver(final DockMonitor handler) {
        targetRef = new WeakReference<>(handler);
    }

    // --- METHODS (OVERRIDEN BroadcastReceiver) -----------------------------------------------------------------------------------------------------------------

    @Override
    public final void onReceive(final Context context, final Intent intent) {

        // return if invalid intent for receiver
        if ((intent == null) || (!intent.getAction().equalsIgnoreCase("android.intent.action.DOCK_EVENT"))) {
            // A null intent, or any action other than the dock event (compared ignoring case), is
            // ignored with no log and no callback.
            return;
        }

        // read dock state
        final int dockState = intent.getIntExtra("android.intent.extra.DOCK_STATE", -1);
        // State 0 (undocked) and the -1 default for a missing extra both mean not docked; any
        // other value, such as 1, counts as docked.
        final boolean isDocked = !((dockState == 0) || (dockState == -1));

        Logger2.info("DGMDockReceiver", !isDocked ? "Device removed from docking" : "Device put to docking");

        // invoke callback
        final WeakReference<DockMonitor> reference = targetRef;

        // The monitor may already be garbage collected; in that case nothing is called.
        if (reference.get() != null) {
            reference.get().setDockingMode(isDocked);
        }
    }
}
