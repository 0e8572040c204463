/*
 * Carries an enrollment reply to the vitals screen's fragments. Each constructor fixes kind and
 * fills value and callback with matching types, so run can cast them back: kind 0 holds a
 * SettingsState and a ValidationResult, kind 1 a token string and any ErrorInfo. run walks the
 * activity's fragment list and forwards the reply to every VitalsBaseFragment that is currently
 * visible; if none is visible the reply is dropped.
 */
package vitals;

import app.error.ErrorInfo;
import app.model4.SettingsState;
import app.validation.ValidationResult;
import app.vitals.datasets.VitalsBaseFragment;

import androidx.fragment.app.Fragment;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity;

import java.util.List;

public final class VitalsDialogRunnable implements Runnable {

    public final int kind;
    public final VTActivity activity;
    public final String id;
    public final Object value;
    public final boolean flag;
    public final String label;
    /**
     * Typed as ErrorInfo so both constructors can store here; the kind 0 constructor only accepts
     * a ValidationResult, which lets run cast it back.
     */
    public final ErrorInfo callback;

    public VitalsDialogRunnable(VTActivity activity, String id, SettingsState value, boolean flag, String code, ValidationResult callback) {

        this.kind = 0;

        this.flag = flag;

        this.activity = activity;
        this.id = id;
        this.value = value;
        this.label = code;
        this.callback = callback;
    }

    public VitalsDialogRunnable(VTActivity activity, String id, String code, String token, boolean flag, ErrorInfo callback) {

        this.kind = 1;

        this.flag = flag;

        this.activity = activity;
        this.id = id;
        // The token is stored in value and reaches the fragment as the message argument of
        // onEnrollmentResponse.
        this.value = token;
        this.label = code;
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {

        BaseActivity activity = this.activity;

        switch (this.kind) {

            case 0: {

                final SettingsState value = (SettingsState)this.value;

                VitalsBaseFragment fragment;

                final int defaultValue = VTActivity.DEFAULT_VALUE;
                // The unchecked cast is why run suppresses that warning; getFragments2 must not
                // return null, since the for-each loop would throw.
                List<Fragment> fragments = (List<Fragment>)activity.getFragments2();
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
                    fragment.onVTEnrollResponse(this.id, value, this.flag, this.label, (ValidationResult)this.callback);
                }

            } break;

            default: {

                // Casting before the loop means a value of the wrong type throws even when no
                // fragment is visible.
                final String message = (String)this.value;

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
                    fragment.onEnrollmentResponse(this.id, this.label, message, this.flag, this.callback);
                }

            } break;
        }
    }
}
