/*
 * Delivers a single value reply, with its id, code, name and unit, to every visible
 * VitalsBaseFragment of the vitals activity. For kind 0 value must be a String and goes to
 * onVTDownloadActualDatasetMediaFileResponse with callback as any ErrorInfo; for any other kind
 * value must be a SelectOption and goes to onVTPatientUpdate with callback cast to
 * ValidationResult. Both value casts run before the fragment loop, so a mismatched value throws
 * even when no fragment is visible.
 */
package vitals;

import app.error.ErrorInfo;
import app.model4.SelectOption;
import app.validation.ValidationResult;
import app.vitals.datasets.VitalsBaseFragment;

import androidx.fragment.app.Fragment;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity;

import java.util.List;

public final class VitalsValueRunnable implements Runnable {

    public final VTActivity activity;
    public final String id;
    public final String code;
    public final String name;
    public final String unit;
    /**
     * Stored as Object so both kinds fit; null passes either cast.
     */
    public final Object value;
    public final ErrorInfo callback;
    /**
     * Only 0 has its own branch; every other value selects the patient update branch.
     */
    public final int kind;

    /**
     */
    public VitalsValueRunnable(VTActivity activity, String id, String code, String name, String unit, Object value, ErrorInfo callback, int kind) {

        this.kind = kind;

        this.activity = activity;
        this.id = id;
        this.code = code;
        this.name = name;
        this.unit = unit;
        this.value = value;
        this.callback = callback;
    }

    /**
     */
    @SuppressWarnings("unchecked")
    @Override
    public void run() {

        BaseActivity activity = this.activity;

        switch (this.kind) {

            case 0: {

                final String value = (String)this.value;

                VitalsBaseFragment fragment;

                final int defaultValue = VTActivity.DEFAULT_VALUE;
                // getFragments2 must not return null, or the loop throws; fragments that are null,
                // of another type or not visible are skipped.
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
                    fragment.onVTDownloadActualDatasetMediaFileResponse(this.id, this.code, this.name, this.unit, value, this.callback);
                }

            } break;

            default: {

                final SelectOption value = (SelectOption)this.value;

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
                    // callback must be a ValidationResult or null here; the cast sits inside the
                    // loop, so it only runs once a visible fragment is found.
                    fragment.onVTPatientUpdate(this.id, this.code, this.name, this.unit, value, (ValidationResult)this.callback);
                }

            } break;
        }
    }
}
