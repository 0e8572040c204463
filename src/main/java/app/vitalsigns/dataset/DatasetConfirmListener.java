package app.vitalsigns.dataset;

import app.dialog.ConfirmCallback;
import com.dorsaza.commonlib.exception.UMSError;

/**
 * Answer to a question about saving a dataset: with kind 3, a yes saves the dataset of the list
 * fragment even though some of its items are not accurate.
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
            ((DatasetListFragment) this.target).saveDataset();
        }
    }

    @Override
    public final void onError(UMSError error) {
    }
}
