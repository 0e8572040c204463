/*
 * Forwards a list result to every visible VitalsBaseFragment of the vitals activity. Kind 0 passes
 * the list as a data list through onVTDataListResponse; any other kind converts it to a
 * ScheduleEntry array for onVTMediaListResponse. Both branches pass null as the first argument and
 * cast the callback to ValidationResult.
 */
package vitals;

import app.error.ErrorInfo;
import app.vitals.datasets.VitalsBaseFragment;

import androidx.fragment.app.Fragment;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity;

import java.util.List;

public final class VitalsListRunnable implements Runnable {

    public final VTActivity activity;
    public final List list;
    /**
     * Both branches cast this to ValidationResult, so it must be one or null, or run throws
     * ClassCastException.
     */
    public final ErrorInfo callback;
    public final int kind;

    public VitalsListRunnable(final VTActivity activity, final List list, final ErrorInfo callback, final int kind) {

        this.kind = kind;

        this.activity = activity;
        this.list = list;
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {

        final BaseActivity activity = this.activity;

        final List list = this.list;
        final ErrorInfo callback = this.callback;

        switch (this.kind) {

            case 0: {

            // Notificamos el cambio en la lista...

            VitalsBaseFragment fragment;

            final int defaultValue = VTActivity.DEFAULT_VALUE;
            // getFragments2 must not return null; each visible fragment receives the same list
            // object.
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
                // The list must be an ArrayList or null here, or the cast throws.
                fragment.onVTDataListResponse(null, (java.util.ArrayList) list, (app.validation.ValidationResult) callback);
            }

            } break;

            default: {

            // Notificamos el cambio en la lista...

            VitalsBaseFragment fragment;

            final int defaultValue = VTActivity.DEFAULT_VALUE;
            final List<Fragment> fragments=(List<Fragment>)activity.getFragments2();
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
                // A null list stays null; otherwise toArray fills a new array of the list's size,
                // and an element that is not a ScheduleEntry makes it throw ArrayStoreException.
                fragment.onVTMediaListResponse(null, list == null ? null : (app.model4.ScheduleEntry[]) list.toArray(new app.model4.ScheduleEntry[0]), (app.validation.ValidationResult) callback);
            }

            } break;
        }
    }
}
