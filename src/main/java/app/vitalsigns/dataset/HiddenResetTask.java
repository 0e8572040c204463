/*
 * Runnable that resets a dataset fragment's upload progress display. Mode 0 hides the bar and
 * clears the counters only when the owner's upload queue is empty. Any other mode does this
 * unconditionally and also sets the bar's max progress to 0.
 */
package app.vitalsigns.dataset;

public final class HiddenResetTask implements Runnable {
    public final int mode;

    public final DatasetBaseFragment owner;

    public HiddenResetTask(DatasetBaseFragment datasetTileFragment, int mode) {
        this.mode = mode;
        this.owner = datasetTileFragment;
    }

    @Override
    public final void run() {
        DatasetBaseFragment datasetBaseFragment = this.owner;
        switch (this.mode) {
            case 0:
                // Hide the progress only once no uploads are queued
                if (datasetBaseFragment.queueSize == 0) {
                    // 8 is View.GONE, so the bar also stops taking layout space.
                    datasetBaseFragment.progressBar.setVisibility(8);
                    datasetBaseFragment.currentUpload = -1;
                    datasetBaseFragment.totalUploads = 0;
                    return;
                }
                return;
            default:
                datasetBaseFragment.progressBar.setVisibility(8);
                datasetBaseFragment.currentUpload = -1;
                datasetBaseFragment.totalUploads = 0;
                datasetBaseFragment.progressBar.setMaxProgress(0);
                return;
        }
    }
}
