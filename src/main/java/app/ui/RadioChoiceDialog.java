package app.ui;

import app.clicks.MultiTypeHandler;

import app.clicks.CheckedChangeListener;

import app.fennelia.ui.BaseSCMFragment;
import app.fennelia.ui.AlarmBannerFragment;

import app.archive.Logger2;

import attendance.SCMAttendanceMode;

import app.ui.util2.DateUtils2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Dialog for displaying a single exclusive choice (radio buttons) and a pair of buttons at the bottom.
 *
 */

public final class RadioChoiceDialog extends Dialog implements View.OnClickListener {
    /** the list of available choices. Values represents durations expressed in minutes */
    public ArrayList choices;

    /** the index pointing to the current selection */
    public int selectedIndex;

    /** the presenter */
    public MultiTypeHandler presenter;

    /** the action buttons: one for confirming, one for cancelling */
    public View confirmButton, cancelButton;

    /** the radio buttons container */
    public RadioGroup radioGroup;

    /* ---------------------------------------------------------------------------
     *
     *      constructor & destructor
     *
     * ---------------------------------------------------------------------------
     */

    /**
     * Creates a Dialog with the given context.
     *
     * @param context context of the dialog
     */
    public RadioChoiceDialog(Context context) {
        super(context);
    }

    /* ---------------------------------------------------------------------------
     *
     *      view management
     *
     * ---------------------------------------------------------------------------
     */

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger2.verbose("b", "onCreate");

        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature has to come before setContentView, because requesting a feature
        // after content is added throws.
        setContentView(R.layout.dialog_layer_radiobuttons);

        // setup view
        radioGroup = findViewById(R.id.radio_group);

        // add radio buttons from integer array
        if(getOwnerActivity() != null) {
            // choices must be set before the dialog is shown. Without an owner activity no buttons
            // are added, but the listeners below are still installed.
            for (int index = 0; index < choices.size(); index++) {
                RadioButton radioButton = new RadioButton(getOwnerActivity());

                final String never = getOwnerActivity().getString(R.string.SCM_ALARM_OPTION_NEVER);
                // Each entry is unboxed to an int duration in minutes. Zero is the "never" option
                // and keeps the plain never label instead of a formatted duration.
                final int never_value = (int) choices.get(index);
                String label = never;
                final int NEVER = 0;

                // don't use formatted time for "never" options
                if(never_value != NEVER) {
                    final String temporary = getOwnerActivity().getString(R.string.SCM_ALARM_SUBTITLE_FORMATTED);
                    label = String.format(Locale.getDefault(), temporary, DateUtils2.formatDuration(getContext(),
                            (int) choices.get(index)));
                }

                // The button id equals its position in choices, so a checked id maps straight back
                // to a list index.
                radioButton.setId(index);
                radioButton.setText(label);

                // select current choice
                if(selectedIndex == index) {
                    // Only the button at selectedIndex is preselected. An out-of-range index
                    // leaves none checked.
                    radioButton.setChecked(true);
                }

                radioGroup.addView(radioButton);
            }
        }

        // The listener is set even when no buttons were added.
        radioGroup.setOnCheckedChangeListener(new CheckedChangeListener(1, this));

        confirmButton = findViewById(R.id.button_confirm);
        cancelButton = findViewById(R.id.button_cancel);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /* ---------------------------------------------------------------------------
     *
     *       action
     *
     * ---------------------------------------------------------------------------
     */


    /**
     * Callback for Confirmed & Cancelled button.
     */
    @Override
    public final void onClick(View v) {
        // Only the confirm button acts. Cancel and any other view just fall through to dismiss.
        final int CONFIRM = R.id.button_confirm;

        switch(v.getId()) {
            case CONFIRM: {
                final MultiTypeHandler presenter = this.presenter;
                if(presenter != null) {
                    // This is the chosen duration value from choices, not a position.
                    // selectedIndex must be within the list bounds, or this throws.
                    final int itemIndex = (int) choices.get(selectedIndex);

                    // The presenter target must be an AlarmBannerFragment, or the cast throws
                    // ClassCastException.
                    final BaseSCMFragment fragment = (AlarmBannerFragment) presenter.target;
                    final SCMActivity scmActivity = fragment.activity;
                    if(scmActivity != null && scmActivity.scmModule != null) {
                        // newer servers also receive the mode
                        if(scmActivity.userPrefs.isAtLeast("11.1.0")) {
                            fragment.activity.scmModule.setAlarmFilterForBed(fragment.currentBed.getBedId(), itemIndex,
                                    SCMAttendanceMode.MANUAL);
                        } else {
                            fragment.activity.scmModule.setAlarmFilter(itemIndex,
                                    fragment.currentBed.getBedId());
                        }
                    }
                }
            }
        }

        // Every click dismisses the dialog. On confirm this happens after the pause request has
        // been issued.
        dismiss();
    }
}
