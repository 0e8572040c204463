package app.vitalsigns.dataset;

import app.clicks.DispatchingCallback;

/**
 * Refreshes the adapter of the grid fragment while it is attached.
 */
public final class ViewerRefreshTask implements Runnable {

    public final int mode;
    public final DispatchingCallback owner;

    public ViewerRefreshTask(DispatchingCallback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * Both modes do the same thing. owner.target must be a VitalSignsGridFragment, or the cast
     * throws.
     */
    @Override public void run() {
        switch(mode) {
            case 0:
                // Refreshes only while the fragment is attached to an activity, so a detached grid
                // is left alone.
                if (((VitalSignsGridFragment) owner.target).getActivity() != null) ((VitalSignsGridFragment) owner.target).adapter.notifyDataSetChanged(); break;
            default:
                if (((VitalSignsGridFragment) owner.target).getActivity() != null) ((VitalSignsGridFragment) owner.target).adapter.notifyDataSetChanged();
        }
    }
}
