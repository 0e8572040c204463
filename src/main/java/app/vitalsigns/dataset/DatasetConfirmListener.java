package app.vitalsigns.dataset;

import app.dialog.ConfirmCallback;
import app.vitals.datasets.VitalsDatasetFragment;
import com.dorsaza.commonlib.exception.UMSError;

/**
 * Answer to a question about a dataset: with kind 3, a yes saves the dataset of the vitals dataset
 * screen even though some of its items are not accurate; with kind 4, the OK reloads the datasets
 * of the list fragment.
 */
public final class DatasetConfirmListener implements ConfirmCallback {
    public final int kind;
    public final Object target;

    public DatasetConfirmListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onConfirm() {
        if (this.kind == 3) {
            ((VitalsDatasetFragment) this.target).saveDatasetAsync();
        } else if (this.kind == 4) {
            ((DatasetListFragment) this.target).refreshDatasets();
        }
    }

    @Override
    public final void onError(UMSError error) {
    }
}
