/*
 * Runs one of three identity-module actions chosen by type. It can show a message on the ID
 * activity, hand a value to a DispatchRunnable on the UI thread, or store a scan mode and close
 * the ID screen. The activity is read from the module when the runnable runs, not when it is
 * built, so a missing screen skips the message and close actions.
 */
package app.identity;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.clicks.DispatchRunnable;
import scan.ScanMode;
import identity.ui.BaseIdentityFragment;

import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.modules.identity.IDModule;

import java.util.Iterator;
import java.util.List;

public final class IdActionRunnable implements Runnable {
    public final int type;

    public final String value;

    public final IDModule module;

    public IdActionRunnable(IDModule iDModule, String str, int i) {
        this.type = i;
        this.module = iDModule;
        this.value = str;
    }

    @Override
    public final void run() {
        IDModule iDModule;
        Activity activity;
        DispatchRunnable dispatchRunnable;
        // Type 0 shows a message, type 1 dispatches, and any other value applies the scan mode and
        // closes the screen.
        switch (this.type) {
            case 0: {
                IDActivity iDActivity = this.module.activity;
                if (iDActivity != null) {
                    iDActivity.onMessage(this.value);
                    return;
                }
                return;
            }
            case 1:
                iDModule = this.module;
                activity = iDModule.activity;
                // With no activity the value is not dispatched; the module loads its device format
                // string instead.
                if (activity != null) {
                    dispatchRunnable = new DispatchRunnable(15, activity, this.value);
                    activity.runOnUiThread(dispatchRunnable);
                    return;
                }
                iDModule.loadDeviceFormatString();
                return;
            default: {
                IDActivity iDActivity = this.module.activity;
                if (iDActivity != null) {
                    // The scan mode is stored before the screen resets and finishes.
                    ScanMode.set(this.value);
                    Iterator it = ((List<Fragment>) iDActivity.getFragments2()).iterator();
                    while (it.hasNext()) {
                        Fragment fragment = (Fragment) it.next();
                        if ((fragment instanceof BaseIdentityFragment) && fragment.isVisible()) {
                            ((BaseIdentityFragment) fragment).getClass();
                        }
                    }
                    // State is reset first. The finish_activity broadcast then lets any receiver
                    // registered for that action close as well, and only after that does this
                    // screen finish.
                    iDActivity.resetState();
                    iDActivity.sendBroadcast(new Intent("finish_activity"));
                    iDActivity.finish();
                    return;
                }
                return;
            }
        }
    }
}
