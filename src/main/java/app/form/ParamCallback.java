/*
 * Receives UnitTimerController callbacks for a parameter and shows the timer state in a text view.
 * The mode picks the owner's type: 0 treats the owner as a ParamInputPage and writes its unitView,
 * and any other value treats it as a TextParamRow and writes its elapsedText. Update and sync
 * callbacks write the relative time text, and sync also makes the view visible. Alt-unit and reset
 * callbacks blank the view and hide it. Each callback logs the status with the marker "v" for mode
 * 0 and "s" otherwise.
 */
package app.form;

import android.view.View;

import app.collections.ViewUtils;
import app.recording.DatasetComponent;
import app.ui.rows.TextParamRow;
import app.unit.timer.UnitListener;
import app.unit.timer.UnitStatus;

/**
 * Shows the timer feedback of a parameter
 */
public final class ParamCallback implements UnitListener {

    /** multi-version support */
    public final int mode;

    /**
     * encapsulated data
     */
    public final DatasetComponent owner;


    /**
     * Ctor
     * @param dataModel data container
     */
    public ParamCallback(DatasetComponent dataModel, int r) {
        // mode must match the owner's concrete type, or the cast in each callback throws
        // ClassCastException. ParamInputPage.updateFromScoreValue registers this listener with
        // mode 0.
        mode = r;
        owner = dataModel;
    }


    /**
     * Only this callback checks the view and deviceParamHandler for null, so an update that
     * arrives while either is null leaves the text unchanged.
     */
    @Override
    public final void onUnitUpdated(UnitStatus status) {

        switch (mode) {
            default:

                ViewUtils.logParameter("onDataGetOld: parameter=", status, "s");

                // get reference
                TextParamRow inRecovery = (TextParamRow) owner;

                // update the timer
                if (inRecovery.elapsedText != null && inRecovery.deviceParamHandler != null)
                    inRecovery.elapsedText.setText(inRecovery.deviceParamHandler.getRelativeTimeText(inRecovery.getItem().getHostContext()));
                break;

            case 0:

                ViewUtils.logParameter("onDataGetOld: parameter=", status, "v");

                // get reference
                ParamInputPage recovery = (ParamInputPage) owner;

                // update the timer
                if (recovery.unitView != null && recovery.deviceParamHandler != null)
                    recovery.unitView.setText(recovery.deviceParamHandler.getRelativeTimeText(recovery.getHost().getHostContext()));

                break;
        }
    }


    /**
     * Alt-unit selection and reset both clear and hide the view, so the time text returns only
     * with a later sync.
     */
    @Override
    public final void onAltUnitSelected(UnitStatus status) {

        switch (mode) {
            default:

                ViewUtils.logParameter("onUnitChanged: parameter=", status, "s");

                // get reference
                TextParamRow paramChanged2 = (TextParamRow) owner;

                // update the timer
                paramChanged2.elapsedText.setText("");
                paramChanged2.elapsedText.setVisibility(View.GONE);
                break;

            case 0:

                ViewUtils.logParameter("onUnitChanged: parameter=", status, "v");

                // get reference
                ParamInputPage paramChanged = (ParamInputPage) owner;

                // update the timer
                paramChanged.unitView.setText("");
                paramChanged.unitView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * These calls have no null checks, so the view and deviceParamHandler must exist when the
     * controller reports a sync.
     */
    @Override
    public final void onUnitSynced(UnitStatus status) {

        switch (mode) {
            default:

                ViewUtils.logParameter("onUnitSame: parameter=", status, "s");

                // get reference
                TextParamRow paramSame2 = (TextParamRow) owner;

                // update the timer
                paramSame2.elapsedText.setText(paramSame2.deviceParamHandler.getRelativeTimeText(paramSame2.getItem().getHostContext()));
                paramSame2.elapsedText.setVisibility(View.VISIBLE);
                break;

            case 0:

                ViewUtils.logParameter("onUnitSame: parameter=", status, "v");

                // get reference
                ParamInputPage paramSame3 = (ParamInputPage) owner;

                // update the timer
                paramSame3.unitView.setText(paramSame3.deviceParamHandler.getRelativeTimeText(paramSame3.getHost().getHostContext()));
                paramSame3.unitView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public final void onUnitReset(UnitStatus status) {

        switch (mode) {
            default:

                ViewUtils.logParameter("onUnitDefault: parameter=", status, "s");

                // get reference
                TextParamRow paramDefault2 = (TextParamRow) owner;

                // update the timer
                paramDefault2.elapsedText.setText("");
                paramDefault2.elapsedText.setVisibility(View.GONE);
                break;

            case 0:

                ViewUtils.logParameter("onUnitDefault: parameter=", status, "v");

                // get reference
                ParamInputPage paramDefault = (ParamInputPage) owner;

                // update the timer
                paramDefault.unitView.setText("");
                paramDefault.unitView.setVisibility(View.GONE);
                break;
        }
    }
}
