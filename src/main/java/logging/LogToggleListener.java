package logging;

import android.widget.CompoundButton;

import app.util3.AppUtils;

/**
 * Turns the app's logging on or off from a toggle.
 */
public final class LogToggleListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppUtils.logEnabled = isChecked;
    }
}
