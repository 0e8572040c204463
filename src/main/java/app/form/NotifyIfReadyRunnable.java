/*
 * Runnable that refreshes the adapter of the MediaPage reached through the CallbackDispatcher's
 * target. It does so only while that page's host still returns an activity; both mode values take
 * the same path.
 */
package app.form;

import app.vitals.row.CallbackDispatcher;

public final class NotifyIfReadyRunnable implements Runnable {
    public final CallbackDispatcher owner;
    public final int mode;

    public NotifyIfReadyRunnable(CallbackDispatcher rHelper, int i) {
        this.owner = rHelper;
        this.mode = i;
    }

    @Override
    public final void run() {
        int i = this.mode;
        CallbackDispatcher rHelper = this.owner;
        switch (i) {
            case 0:
                // When getHostActivity returns null, run returns without touching the adapter.
                if (((MediaPage) rHelper.target).getHost().getHostActivity() != null) {
                    ((MediaPage) rHelper.target).adapter.notifyDataSetChanged();
                    return;
                }
                return;
            default:
                if (((MediaPage) rHelper.target).getHost().getHostActivity() != null) {
                    ((MediaPage) rHelper.target).adapter.notifyDataSetChanged();
                    return;
                }
                return;
        }
    }
}
