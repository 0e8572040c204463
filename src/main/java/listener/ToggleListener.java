/*
 * Switches the app-wide debug mode on and off to follow the checked state of a toggle.
 */
package listener;

import android.widget.CompoundButton;

import app.util3.AppUtils;

public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    @Override public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppUtils.debugMode = isChecked;
    }
}
