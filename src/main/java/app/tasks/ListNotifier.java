/*
 * Sends one list to each visible fragment of an SCMActivity: mode 0 calls showNotes and any other
 * mode calls showItems. As in FragmentNotifier, visible fragments are cast to BaseSCMFragment
 * without a type check, and null or hidden entries are skipped.
 */
package app.tasks;

import androidx.fragment.app.Fragment;

import app.fennelia.ui.BaseSCMFragment;

import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;

import java.util.ArrayList;
import java.util.List;

public final class ListNotifier implements Runnable {
    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The same list instance goes to every fragment, so all of them see any later
                // change made to it.
                for (Fragment fragment : (List<Fragment>) this.activity.getFragments2()) {
                    if (fragment != null && fragment.isVisible())
                        ((BaseSCMFragment) fragment).showNotes(this.items);
                }
                return;
        }

        for (Fragment fragment : (List<Fragment>) this.activity.getFragments2()) {
            if (fragment != null && fragment.isVisible())
                ((BaseSCMFragment) fragment).showItems(this.items);
        }
    }

    public final SCMActivity activity;
    public final ArrayList items;
    public final int mode;

    public ListNotifier(SCMActivity activity, ArrayList items, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.items = items;
    }

}
