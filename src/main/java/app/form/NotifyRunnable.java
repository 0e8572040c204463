/*
 * Runnable that calls notifyDataSetChanged on the adapter of the MediaPage held as the
 * DispatchListener's target. It makes no host-activity check, and every mode value takes the same
 * path.
 */
package app.form;

import app.fennelia.ui.DispatchListener;

public final class NotifyRunnable implements Runnable {
    public final DispatchListener owner;
    public final int mode;

    public NotifyRunnable(int i, DispatchListener dispatchListener) {
        this.mode = i;
        this.owner = dispatchListener;
    }

    @Override
    public final void run() {
        int i = this.mode;
        DispatchListener dispatchListener = this.owner;
        switch (i) {
            case 0:
                ((MediaPage) dispatchListener.target).adapter.notifyDataSetChanged();
                return;
            default:
                ((MediaPage) dispatchListener.target).adapter.notifyDataSetChanged();
                return;
        }
    }
}
