package app.mypatients;

/**
 * Runs a bed list update on the UI thread: kind 1 reloads the beds from the domain, any other kind
 * applies the current filter again.
 */
public final class CallHandle implements Runnable {
    public final BedListFragment fragment;
    public final int kind;

    public CallHandle(BedListFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 1) {
            this.fragment.refreshData();
        } else {
            this.fragment.applyFilter();
        }
    }
}
