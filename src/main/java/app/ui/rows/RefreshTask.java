/*
 * Refreshes a MediaEditRow's media items and then tells the image adapter to redraw, which must
 * come after the refresh. Mode 0 takes the host context from controller directly; other modes go
 * through getItem, so they need a rendered controller.
 */
package app.ui.rows;

import android.content.Context;

public final class RefreshTask implements Runnable {
    public final int mode;
    public final MediaEditRow owner;

    public RefreshTask(MediaEditRow owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MediaEditRow s = owner;
                s.refreshMediaItems(s.controller.getHostContext());
                s.imageAdapter.notifyDataSetChanged();
                break;
            }
            default: {
                MediaEditRow s = owner;
                Context ctx = s.getItem().getHostContext();
                s.refreshMediaItems(ctx);
                // Update UI
                s.imageAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
