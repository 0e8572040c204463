/*
 * Screen for editing one dataset's reminder settings for the selected patient. onCreateView fills
 * the form from the settings object, which must be set before the view is created, and snaps its
 * stored interval to a spinner position. saveSettings copies the visible controls back into that
 * same object, sends it through updateStdDatasetAsync and swaps the form for a progress bar.
 * onVSEnableDatasetComplete swaps them back, then leaves the screen on success or shows a toast on
 * error. Button clicks reach saveSettings or back navigation through BackClickListener.
 */
package app.vitalsigns.dataset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.archive.Logger2;
import app.clicks.MultiTypeHandler;
import app.content.model.ReminderSetting;
import app.dispatch.CommandDispatcher;
import app.error.ServerError;
import core.DomainItemContainer;
import util.ToastUtils;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.R;

public class DatasetSettingsFragment extends DomainRefreshFragment {
    /**
     * Edited in place: saveSettings writes the checkbox and interval straight into this object, so
     * its reminder and intervalValue stay changed even if the update later fails.
     */
    public ReminderSetting settings = null;
    /**
     * Progress bar for a pending save; it starts GONE here and becomes INVISIBLE after a completed
     * save, so the space it takes in the layout differs between the two.
     */
    public View savedIndicator = null;
    public View formView = null;
    public Spinner intervalSpinner = null;
    public AppCompatCheckBox flagCheckBox = null;
    public TextView intervalLabel = null;


    /**
     * The toolbar action button, labelled with the restore string, is only installed when the
     * fragment holds an activity reference.
     */
    @Override
    public final void onToolbarCreated() {
        super.onToolbarCreated();

        if (activity != null) {
            activity.connectionHelper.setActionButton(getString(R.string.restore), new CommandDispatcher(4, this));
        }
    }

    /**
     * Reverses the visibility swap made by saveSettings. With a null error it pops the back stack
     * and closes the screen; otherwise the form stays open with the edited values and the error
     * text is toasted.
     */
    @Override
    public final void onVSEnableDatasetComplete(ServerError error) {
        Logger2.debug("s", "onVSEnableDatasetComplete: error=" + error);
        savedIndicator.setVisibility(View.INVISIBLE);
        formView.setVisibility(View.VISIBLE);

        if (error == null) {
            getActivity().getOnBackPressedDispatcher().onBackPressed();
        } else {
            BaseActivity activity = (BaseActivity) getActivity();
            ToastUtils.showToast(activity, "Error: " + error);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug("s", "onCreateView");
        View view = inflater.inflate(R.layout.fr_standard_dataset, container, false);

        TextView tv = view.findViewById(R.id.dataset_name_settings);
        // settings must already be non-null here; its name is shown with a " dataset" suffix.
        tv.setText(settings.name + " dataset");

        savedIndicator = view.findViewById(R.id.progressBarSaving);
        formView = view.findViewById(R.id.settings_card_view);
        savedIndicator.setVisibility(View.GONE);

        TextView btnCancel = view.findViewById(R.id.btn_edit_cancel);

        // Cancel (0) and close (1) both navigate back without saving; reset (2) and save (3) both
        // end in saveSettings.
        btnCancel.setOnClickListener(new BackClickListener(this, 0));

        ImageView btnClose = view.findViewById(R.id.standard_dataset_close_details);
        btnClose.setOnClickListener(new BackClickListener(this, 1));

        TextView btnReset = view.findViewById(R.id.standard_dataset_reset);
        btnReset.setOnClickListener(new BackClickListener(this, 2));

        ImageView btnSave = view.findViewById(R.id.btn_edit_save);
        btnSave.setOnClickListener(new BackClickListener(this, 3));

        intervalSpinner = view.findViewById(R.id.interval_spinner);
        // intervalValue holds minutes as a string; Integer.valueOf throws NumberFormatException if
        // it is null or not numeric, which aborts view creation.
        int tempInterval = Integer.valueOf(settings.intervalValue);

        // Snap the stored interval (minutes) to one of the predefined steps
        if (tempInterval <= 12) {
            // Every value at or below 12, including zero and negatives, snaps to the smallest
            // step.
            tempInterval = 10;
        } else if (tempInterval <= 17) {
            tempInterval = 15;
        } else if (tempInterval <= 25) {
            tempInterval = 20;
        } else if (tempInterval <= 45) {
            tempInterval = 30;
        } else if (tempInterval <= 90) {
            tempInterval = 60;
        } else if (tempInterval <= 105) {
            tempInterval = 120;
        } else if (tempInterval <= 150) {
            tempInterval = 120;
        } else if (tempInterval <= 210) {
            tempInterval = 180;
        } else if (tempInterval <= 300) {
            tempInterval = 240;
        } else if (tempInterval <= 420) {
            tempInterval = 360;
        } else if (tempInterval <= 600) {
            tempInterval = 480;
        } else if (tempInterval <= 1080) {
            tempInterval = 720;
        } else {
            tempInterval = 1440;
        }

        // Each snapped step maps to a spinner position from 0 to 11 in ascending order, and
        // saveSettings holds the inverse table, so the two must change together. Example: a stored
        // 50 fails the <= 45 test, passes <= 90, becomes 60 and selects position 4.
        switch (tempInterval) {
            case 10:
                intervalSpinner.setSelection(0);
                break;
            case 15:
                intervalSpinner.setSelection(1);
                break;
            case 20:
                intervalSpinner.setSelection(2);
                break;
            case 30:
                intervalSpinner.setSelection(3);
                break;
            case 60:
                intervalSpinner.setSelection(4);
                break;
            case 120:
                intervalSpinner.setSelection(5);
                break;
            case 180:
                intervalSpinner.setSelection(6);
                break;
            case 240:
                intervalSpinner.setSelection(7);
                break;
            case 360:
                intervalSpinner.setSelection(8);
                break;
            case 480:
                intervalSpinner.setSelection(9);
                break;
            case 720:
                intervalSpinner.setSelection(10);
                break;
            case 1440:
                intervalSpinner.setSelection(11);
                break;
            default:
                break;
        }

        intervalLabel = view.findViewById(R.id.settings_interval_text_view);
        flagCheckBox = view.findViewById(R.id.settings_flag_check_box);
        // Nothing in this class hides the checkbox, so saveSettings copies its state back on every
        // save.
        flagCheckBox.setChecked(settings.reminder);

        // description is parsed as an integer and throws if it is not numeric. Only the value 2
        // keeps the interval spinner and its label; hiding them also stops saveSettings from
        // overwriting intervalValue.
        if (Integer.valueOf(settings.description).intValue() != 2) {
            intervalSpinner.setVisibility(View.GONE);
            intervalLabel.setVisibility(View.GONE);
        }

        // The patient header is built only when a patient is selected; the service's anonymized
        // flag picks between the item-only display and the formatted patient display.
        if (selectedPatient != null) {
            datePicker = new com.google.android.material.datepicker.PatientHeader(view);

            if (activity.serviceHelper.service.isAnonymized()) {
                datePicker.showItem(selectedPatient.item, activity.serviceHelper.service.isAnonymized());
            } else {
                datePicker.showPatient(getContext(), activity.patientFormat, new DomainItemContainer(selectedPatient.item));
            }
        }

        return view;
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        // Hides three menu entries that are not used on this screen, then lets the base class
        // adjust the menu.
        menu.findItem(R.id.menu_generate_report).setVisible(false);
        menu.findItem(R.id.menu_refresh).setVisible(false);
        menu.findItem(R.id.menu_enable_disable_vs_rules).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Does nothing without an activity reference. Only visible controls are copied back, so a
     * hidden spinner leaves intervalValue untouched. The form is then covered by the progress bar,
     * and onVSEnableDatasetComplete reverses that swap.
     */
    public final void saveSettings() {
        if (activity != null) {
            if (flagCheckBox.getVisibility() == View.VISIBLE) {
                settings.reminder = flagCheckBox.isChecked();
            }

            if (intervalSpinner.getVisibility() == View.VISIBLE) {
                String temp;

                // Inverse of the table in onCreateView: position 4 saves "60". Position 0 and any
                // unexpected position, such as the spinner's INVALID_POSITION of -1, save "10".
                switch (intervalSpinner.getSelectedItemPosition()) {
                    case 1:
                        temp = "15";
                        break;
                    case 2:
                        temp = "20";
                        break;
                    case 3:
                        temp = "30";
                        break;
                    case 4:
                        temp = "60";
                        break;
                    case 5:
                        temp = "120";
                        break;
                    case 6:
                        temp = "180";
                        break;
                    case 7:
                        temp = "240";
                        break;
                    case 8:
                        temp = "360";
                        break;
                    case 9:
                        temp = "480";
                        break;
                    case 10:
                        temp = "720";
                        break;
                    case 11:
                        temp = "1440";
                        break;
                    default:
                        temp = "10";
                        break;
                }

                settings.intervalValue = temp;
            }

            // The request is sent asynchronously and nothing here waits for it, so the saving
            // state is shown at once.
            activity.updateStdDatasetAsync(selectedPatient, settings);

            savedIndicator.setVisibility(View.VISIBLE);
            formView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Acts only on a successful notification for this screen's patient and dataset, with both ids
     * compared case-insensitively, that carries a non-empty title. It then replaces the toolbar
     * action button with an OK button; in every other case only the base class handles the
     * notification.
     */
    @Override
    public final void onVSEnableDatasetNotification(String patientCode, String datasetGroupName, String datasetGroupId, String errorTitle, String errorText, ServerError error) {
        super.onVSEnableDatasetNotification(patientCode, datasetGroupName, datasetGroupId, errorTitle, errorText, error);
        if (error == null) {
            if (selectedPatient.item.patient.id.equalsIgnoreCase(patientCode)) {
                if (settings.id.equalsIgnoreCase(datasetGroupId)) {
                    if (!ToastUtils.isEmpty(errorTitle)) {
                        if (activity != null) {
                            activity.connectionHelper.setActionButton(getString(R.string.ok), new MultiTypeHandler(3, this));
                        }
                    }
                }
            }
        }
    }
}
