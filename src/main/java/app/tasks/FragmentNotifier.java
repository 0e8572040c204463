/*
 * Fans one device-list update out to the fragments of an SCMActivity. run() walks getFragments2()
 * and, for each non-null visible fragment, calls addDevices in mode 0, updateDevices in mode 1 or
 * updateList in any other mode. Every call receives the same ErrorInfo and list. Each visible
 * fragment is cast to BaseSCMFragment without a type check, so while this runs the activity's
 * visible fragments must all be of that type; hidden fragments are skipped and get no update.
 */
package app.tasks;

import androidx.fragment.app.Fragment;

import app.error.ErrorInfo;
import app.fennelia.ui.BaseSCMFragment;

import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;

import java.util.ArrayList;
import java.util.List;

public final class FragmentNotifier implements Runnable {
    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                for (Fragment fragment : (List<Fragment>) this.activity.getFragments2()) {
                    if (fragment != null && fragment.isVisible())
                        ((BaseSCMFragment) fragment).addDevices(this.source, this.items);
                }
                return;
            case 1:
                for (Fragment fragment : (List<Fragment>) this.activity.getFragments2()) {
                    if (fragment != null && fragment.isVisible())
                        ((BaseSCMFragment) fragment).updateDevices(this.source, this.items);
                }
                return;
        }

        for (Fragment fragment : (List<Fragment>) this.activity.getFragments2()) {
            if (fragment != null && fragment.isVisible())
                ((BaseSCMFragment) fragment).updateList(this.source, this.items);
        }
    }

    public final SCMActivity activity;
    public final ArrayList items;
    public final ErrorInfo source;
    public final int mode;

    public FragmentNotifier(SCMActivity activity, ArrayList items, ErrorInfo source, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.items = items;
        this.source = source;
    }
}
