package app.fennelia.ui;

import android.widget.CompoundButton;

import app.tasks.ViewSlot;

/**
 * Adds or removes the item's label from the patient filter when its checkbox changes,
 * then refreshes the patient list.
 **/
public final class SelectionListener implements CompoundButton.OnCheckedChangeListener {
    public final PatientsFragment owner;
    public final ViewSlot item;

    public SelectionListener(PatientsFragment owner, ViewSlot item) {
        this.owner = owner;
        this.item = item;
    }

    @Override public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Setting the same state does not make CompoundButton notify listeners again, so this
        // cannot recurse.
        button.setChecked(isChecked);
        if (isChecked) {
            owner.getFilterTexts().add(item.label);
        } else {
            owner.getFilterTexts().remove(item.label);
        }

        // Set before the refresh so the refreshed list starts from the top.
        owner.setScrollToTopPending(true);
        owner.refreshPatientsList();
    }
};
