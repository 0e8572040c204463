/*
 * Shows a title-only screen: it inflates its layout and sets the action bar title from a string
 * resource. onComplete does nothing.
 */
package app.fennelia.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorsaza.app.digistatmobile.BaseActivity;

import app.archive.Logger2;

public class TitleFragment extends BaseSCMFragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug("l", "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(2131493155, container, false);

        // set the title of the ActionBar
        BaseActivity activity = this.activity;
        // The title is set only when an activity is attached; otherwise the layout is returned
        // without it.
        if (activity != null) {
            activity.setActionBarTitle(getString(2131952524));
        }
        return rootView;
    }

    @Override
    public final void onComplete() {

    }
}
