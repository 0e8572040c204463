/*
 * Delivers one of four vitals server replies to every visible VitalsBaseFragment of the activity.
 * payload and extra are untyped carriers whose real types depend on kind, and run casts them back
 * before looping over the fragments, so a mismatch throws ClassCastException even when no fragment
 * is visible. Every branch passes id and label first; kinds 1, 2 and the default branch cast
 * callback to ValidationResult, while kind 0 passes it as any ErrorInfo.
 */
package vitals;

import app.dataset.ValueHolder;
import app.error.ErrorInfo;
import app.model4.RemoteInfo;
import app.validation.ValidationResult;
import app.vitals.datasets.VitalsBaseFragment;

import androidx.fragment.app.Fragment;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity;
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatedDefaultValueItemDTO;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

public final class VitalsUpdateRunnable implements Runnable {

    public final VTActivity activity;
    public final String id;
    public final String label;
    /**
     * A String for kinds 0, 1 and the default branch, and a LinkedHashMap for kind 2; the
     * Serializable type lets all of these be stored here.
     */
    public final Serializable payload;
    /**
     * A String for kind 0, a RemoteInfo array for kind 1, a ValueHolder for kind 2 and a
     * DatedDefaultValueItemDTO for any other kind.
     */
    public final Object extra;
    public final ErrorInfo callback;
    /**
     * Values other than 0, 1 and 2 all take the default-value branch.
     */
    public final int kind;

    public VitalsUpdateRunnable(VTActivity activity, String id, String code, Serializable payload, Object extra, ErrorInfo callback, int kind) {

        this.kind = kind;

        this.activity = activity;
        this.id = id;
        this.label = code;
        this.payload = payload;
        this.extra = extra;
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {

        BaseActivity activity = this.activity;

        switch (this.kind) {

            case 0: {

                // Here extra holds the data content and payload the device name; both must be
                // String or null.
                final String dataContent = (String) this.extra;
                final String deviceName = (String) this.payload;

                VitalsBaseFragment fragment;

                final int defaultValue = VTActivity.DEFAULT_VALUE;
                // getFragments2 must not return null; the unchecked cast from its result is why
                // run suppresses that warning.
                final List<Fragment> fragments = (List<Fragment>) activity.getFragments2();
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
                    // The callback is passed without a cast, so any ErrorInfo is accepted in this
                    // branch.
                    fragment.onMediaFileResponse(this.id, this.label, deviceName, dataContent, this.callback);
                }

            } break;

            case 1: {

                final RemoteInfo[] extra = (RemoteInfo[]) this.extra;
                // payload is read as the method of the original request and is passed third,
                // before the RemoteInfo array.
                final String methodFromRequest = (String) this.payload;

                VitalsBaseFragment fragment;

                final int defaultValue = VTActivity.DEFAULT_VALUE;
                final List<Fragment> fragments = (List<Fragment>) activity.getFragments2();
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
                    fragment.onVTGetActualDatasetMediasResponse(this.id, this.label, methodFromRequest, extra, (ValidationResult)this.callback);
                }

            } break;

            case 2: {

                final ValueHolder extra = (ValueHolder)this.extra;
                // The raw LinkedHashMap keeps unchecked element types, and the fragment receives
                // the same map object that was stored in payload.
                final LinkedHashMap payload = (LinkedHashMap)this.payload;

                VitalsBaseFragment fragment;

                final int defaultValue = VTActivity.DEFAULT_VALUE;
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
                    fragment.onStandardDatasetResponse(this.id, this.label, payload, extra, (ValidationResult)this.callback);
                }

            } break;

            default: {

                final DatedDefaultValueItemDTO extra = (DatedDefaultValueItemDTO)this.extra;
                final String serverValue = (String)this.payload;

                VitalsBaseFragment fragment;

                final int defaultValue = VTActivity.DEFAULT_VALUE;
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
                    // Reached for every kind other than 0, 1 and 2, so an unexpected kind is
                    // handled as a default-value reply.
                    fragment.onDefaultValueResponse(this.id, this.label, serverValue, extra, (ValidationResult)this.callback);
                }

            } break;
        }
    }
}
