/*
 * Sends one text to each visible AlarmBannerFragment of an SCMActivity: mode 0 shows it as the
 * patient name and any other mode as an error. Unlike ListNotifier and FragmentNotifier, run()
 * checks the fragment type first, so fragments of other types are skipped rather than cast.
 */
package app.tasks;

import androidx.fragment.app.Fragment;

import app.fennelia.ui.AlarmBannerFragment;

import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;

import java.util.List;

public final class StringNotifier implements Runnable {
    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                for (Fragment fragment : (List<Fragment>) this.activity.getFragments2()) {
                    if (fragment != null && fragment instanceof AlarmBannerFragment && fragment.isVisible())
                        ((AlarmBannerFragment) fragment).showPatientName(this.text);
                }
                return;
        }

        for (Fragment fragment : (List<Fragment>) this.activity.getFragments2()) {
            if (fragment != null && fragment instanceof AlarmBannerFragment && fragment.isVisible())
                ((AlarmBannerFragment) fragment).showError(this.text);
        }
    }

    public final SCMActivity activity;
    public final String text;
    public final int mode;

    public StringNotifier(SCMActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

}
