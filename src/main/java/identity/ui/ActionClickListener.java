/*
 * Handles clicks for three buttons of a LocationSelectionFragment, which it reaches through the
 * dispatcher's secondary field. The index given at construction picks the action: opening a date
 * picker, confirming through a reason dialog, or going back.
 */
package identity.ui;

import android.app.DatePickerDialog;
import android.view.View;

import androidx.activity.ComponentActivity;

import app.form.DateSetListener;
import app.ui.dispatch.TaskDispatcher;
import app.ui.util2.DateUtils2;
import app.vitals.row.CallbackHandler;
import app.archive.Logger2;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.R;

import java.util.Calendar;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the action: 0 opens the date picker, 1 confirms, and any other value goes back.
     */
    public final int index;
    public final TaskDispatcher dispatcher;

    public ActionClickListener(TaskDispatcher taskDispatcher, int index) {
        this.index = index;
        this.dispatcher = taskDispatcher;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        final TaskDispatcher taskDispatcher = this.dispatcher;
        switch (this.index) {
            case 0:
                LocationSelectionFragment locationSelectionFragment = (LocationSelectionFragment) taskDispatcher.secondary;

                // The calendar is created on first use and set to the current time; later clicks
                // reuse the same instance.
                if (locationSelectionFragment.calendar == null) {
                    locationSelectionFragment.calendar = Calendar.getInstance();
                    int defaultValue = DateUtils2.DEFAULT_VALUE;
                    locationSelectionFragment.calendar.setTimeInMillis(System.currentTimeMillis());
                }
                // Calendar fields 1, 2 and 5 are YEAR, MONTH (zero-based, as DatePickerDialog
                // expects) and DAY_OF_MONTH.
                DatePickerDialog datePickerDialog = new DatePickerDialog(locationSelectionFragment.getActivity(), new DateSetListener(4, locationSelectionFragment), locationSelectionFragment.calendar.get(1), locationSelectionFragment.calendar.get(2), locationSelectionFragment.calendar.get(5));
                datePickerDialog.show();
                return;
            case 1:
                LocationSelectionFragment locationSelectionFragment2 = (LocationSelectionFragment) taskDispatcher.secondary;
                // The reason dialog opens only when the fragment's input check passes and an
                // activity is attached; otherwise the click does nothing.
                if (locationSelectionFragment2.isInputValid()) {
                    BaseActivity baseActivity = locationSelectionFragment2.activity;
                    if (baseActivity != null) {
                        baseActivity.connectionHelper.showReasonDialog(locationSelectionFragment2.getString(R.string.title_motivo_clinico), new CallbackHandler(21, locationSelectionFragment2));
                        return;
                    }
                    return;
                }
                return;
            default:
                Logger2.verbose("d", "onClick: objCancelButton");
                // Going back through the activity's OnBackPressedDispatcher lets registered back
                // callbacks run; with no activity attached, nothing happens.
                ComponentActivity componentActivity = ((LocationSelectionFragment) taskDispatcher.secondary).activity;
                if (componentActivity != null) {
                    componentActivity.getOnBackPressedDispatcher().onBackPressed();
                    return;
                }
                return;
        }
    }
}
