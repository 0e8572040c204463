package app.vitalsigns.dataset;

import app.clicks.MultiTypeHandler;

/**
 * Refreshes the adapter of the grid fragment.
 */
public final class AdapterRefreshTask implements Runnable {

    public final int mode;
    public final MultiTypeHandler owner;

    public AdapterRefreshTask(MultiTypeHandler owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * Both modes refresh the same adapter without checking whether the fragment is attached.
     * owner.target must be a VitalSignsGridFragment.
     */
    @Override public void run() {
        switch(mode) {
            case 0:
                ((VitalSignsGridFragment) owner.target).adapter.notifyDataSetChanged(); break;
            default:
                ((VitalSignsGridFragment) owner.target).adapter.notifyDataSetChanged();
        }
    }
}
