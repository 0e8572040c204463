/*
 * Click handler that calls VitalSignsDatasetFragment.cancelPressed for every action code: case 0
 * and the default branch do the same thing, so the stored action never changes the outcome.
 */
package app.vitalsigns.dataset;

import android.view.View;

public final class RetryClickListener implements View.OnClickListener {
    public final int action;
    public final VitalSignsDatasetFragment owner;

    public RetryClickListener(VitalSignsDatasetFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                owner.cancelPressed();
                return;
            default:
                owner.cancelPressed();
                return;
        }
    }
}
