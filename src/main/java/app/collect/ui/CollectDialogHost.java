package app.collect.ui;

import android.view.View;

import app.collect.dialog.OnIntervalSelectedListener;

/**
 * Click listener of the collect toolbar: kind 0 opens the interval dialog to start a collection
 * with the chosen interval and duration, kind 1 stops the collection of the shown item, kind 2 asks
 * the server for the collect status again.
 */
public final class CollectDialogHost implements View.OnClickListener, OnIntervalSelectedListener {
    public final CLDevicesFragment fragment;
    public final int kind;

    public CollectDialogHost(CLDevicesFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        CLDevicesFragment f = this.fragment;
        if (f.host == null || f.host.collectModule == null) {
            return;
        }
        switch (this.kind) {
            case 0:
                f.loadingDialog.listener = this;
                f.loadingDialog.show();
                break;
            case 1:
                if (f.model != null) {
                    f.host.collectModule.stopCollectStatus(f.model);
                }
                break;
            default:
                f.host.collectModule.onNext();
                break;
        }
    }

    @Override
    public final void onIntervalSelected(int intervalSeconds, int durationSeconds) {
        CLDevicesFragment f = this.fragment;
        f.collectionListener.onIntervalSelected(intervalSeconds, durationSeconds);
        f.host.collectModule.setCollectStatus(f.model, intervalSeconds, durationSeconds);
    }
}
