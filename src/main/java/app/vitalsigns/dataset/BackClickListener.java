/*
 * Click handler for the dataset settings screen's buttons. DatasetSettingsFragment creates one
 * instance per button with a fixed action code, and each click either leaves the screen through
 * the host activity's back dispatcher without saving anything, or calls the fragment's
 * saveSettings, which starts the asynchronous update.
 */
package app.vitalsigns.dataset;

import android.view.View;

/**
 * Actions 0 and 1 navigate back. Action 2 (the standard_dataset_reset button, worded Save) and
 * every other value save the settings.
 */
public final class BackClickListener implements View.OnClickListener {
    public final int action;
    public final DatasetSettingsFragment owner;

    public BackClickListener(DatasetSettingsFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                owner.getActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            case 1:
                owner.getActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            case 2:
                owner.saveSettings();
                return;
            default:
                owner.saveSettings();
                return;
        }
    }
}
