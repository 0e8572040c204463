/*
 * Forwards an id, code and name together with a callback to every visible VitalsBaseFragment of
 * the vitals activity. The kind picks the fragment method: 0 calls onNotifyVTActualDatasetEdited,
 * 1 calls onPatientListResponse, and any other value calls onPatientDataResponse. It casts
 * nothing, so any ErrorInfo and null strings are passed through unchanged.
 */
package vitals;

import app.error.ErrorInfo;
import app.vitals.datasets.VitalsBaseFragment;

import androidx.fragment.app.Fragment;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity;

import java.util.List;

public final class VitalsRefreshRunnable implements Runnable {

    public final VTActivity activity;
    public final String id;
    public final String code;
    public final String name;
    public final ErrorInfo callback;
    /**
     * 0 and 1 are the only values with their own branch; every other value, negative ones too,
     * reaches the patient data branch.
     */
    public final int kind;

    /**
     */
    public VitalsRefreshRunnable(final VTActivity activity, final String id, final String code, final String name, final ErrorInfo callback, final int kind) {

        // Only kind decides the branch in run; the constructor accepts any int without checking
        // it.
        this.kind = kind;

        this.activity = activity;
        this.id = id;
        this.code = code;
        this.name = name;
        this.callback = callback;
    }

    /**
     */
    @SuppressWarnings("unchecked")
    @Override
    public void run() {

        final BaseActivity activity = this.activity;

        final String id = this.id;
        final String code = this.code;
        final String name = this.name;
        final ErrorInfo callback = this.callback;

        switch (this.kind) {

            case 0: {

            VitalsBaseFragment fragment;

            final int defaultValue = VTActivity.DEFAULT_VALUE;
            // getFragments2 must not return null, or the for-each loop throws; the cast is
            // unchecked, hence the suppressed warning.
            final List<Fragment> fragments=(List<Fragment>)activity.getFragments2();
            for (Fragment fragmentTemp : fragments) {

                if ((fragmentTemp == null) || !(fragmentTemp instanceof VitalsBaseFragment)) {

                    continue;
                }
                fragment = (VitalsBaseFragment) fragmentTemp;
                if (fragment == null) {

                    continue;
                }
                if (!fragment.isVisible()) {

                    // Hidden fragments and those whose view is not shown are skipped, and the
                    // event is not kept for them.
                    continue;
                }
                fragment.onNotifyVTActualDatasetEdited(id, code, name, callback);
            }

            } break;

            case 1: {

                VitalsBaseFragment fragment;

                final int defaultValue = VTActivity.DEFAULT_VALUE;
                final List<Fragment> fragments = (List<Fragment>)activity.getFragments2();
                for (Fragment fragmentTemp : fragments) {

                    if ((fragmentTemp == null) || !(fragmentTemp instanceof VitalsBaseFragment)) {

                        continue;
                    }
                    fragment = (VitalsBaseFragment)fragmentTemp;
                    if (fragment == null) {

                        continue;
                    }
                    if (!fragment.isVisible()) {

                        continue;
                    }
                    // The same four values as the edited-dataset branch go to the patient list
                    // handler.
                    fragment.onPatientListResponse(id, code, name, callback);
                }

            } break;

            default: {

                VitalsBaseFragment fragment;

                final int defaultValue = VTActivity.DEFAULT_VALUE;
                List<Fragment> fragments = (List<Fragment>)activity.getFragments2();
                for (Fragment fragmentTemp : fragments) {

                    if ((fragmentTemp == null) || !(fragmentTemp instanceof VitalsBaseFragment)) {

                        continue;
                    }
                    fragment = (VitalsBaseFragment) fragmentTemp;
                    if (fragment == null) {

                        continue;
                    }
                    if (!fragment.isVisible()) {

                        continue;
                    }
                    fragment.onPatientDataResponse(id, code, name, callback);
                }

            } break;
        }
    }
}
