/*
 * Click action for a dataset row, built by DatasetAdapter with mode 0 to open history and mode 1
 * to add. Both modes read the adapter's listener at click time and do nothing if it is null.
 * Adding looks the clicked item up again in the fragment behind the listener. It proceeds only
 * when the user is logged in, holds DATASET_ADD and may edit the selected patient; otherwise it
 * shows a toast giving the reason.
 */
package app.list2;

import android.view.View;

import app.clicks.DispatchingCallback;
import app.collections.ViewUtils;
import app.content.model.ScheduledItem;
import common.ToastUtils;
import app.vitalsigns.dataset.VitalSignsDatasetsFragment;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;

public final class ItemClickListener implements View.OnClickListener {
    public final int mode;
    public final DatasetAdapter owner;
    public final ScheduledItem item;
    public ItemClickListener(DatasetAdapter owner, ScheduledItem item, int value) {
        this.mode     = value;
        this.owner    = owner;
        this.item     = item;
    }
    @Override
    public final void onClick(View view) {
        DatasetAdapter owner2 = owner;
        switch (mode) {
            case 0: {
        // Opens history by sdId alone, so the identifier is all the callee receives.
        DispatchingCallback listener = owner2.listener;
            if (listener != null) {
                listener.openDatasetHistory(item.sdId);
            }
            return;
    }
            default: {
        DispatchingCallback listener = owner2.listener;
            if (listener != null) {
                String str = item.sdId;
                // The click is logged before any permission check, so denied attempts are logged
                // too.
                ViewUtils.logEvent("ADD ", str, "CLICKED");
                VSActivity activity;
                BaseActivity baseActivity;
                String str2;
                // The listener's target must be a VitalSignsDatasetsFragment; the cast throws
                // ClassCastException otherwise.
                VitalSignsDatasetsFragment fragment = (VitalSignsDatasetsFragment) listener.target;
                // Every active dataset whose sdId matches, ignoring case, is handled. The loop
                // does not stop at the first match, so duplicates each trigger their own add or
                // toast.
                for (int i = 0; i < fragment.activeDatasets.size(); i++) {
                    if (((ScheduledItem) fragment.activeDatasets.get(i)).sdId.equalsIgnoreCase(str)) {
                        baseActivity = fragment.activity;
                        // A fragment without an activity makes the click do nothing for that
                        // match.
                        if (baseActivity != null) {
                            if (baseActivity.serviceHelper.isLoggedIn()) {
                                // Both the DATASET_ADD permission and edit rights on the selected
                                // patient are required. The add receives the fragment's own entry,
                                // not the adapter's item.
                                if (fragment.activity.hasPermission("DATASET_ADD") && fragment.activity.canEditPatient(fragment.selectedPatient)) {
                                    fragment.activity.addDatasetFragment(fragment.selectedPatient, (ScheduledItem) fragment.activeDatasets.get(i));
                                } else {
                                    activity = fragment.activity;
                                    str2 = fragment.getString(R.string.vs_ux_msg_access_denied);
                                    ToastUtils.showToast(activity, str2);
                                }
                            } else {
                                activity = fragment.activity;
                                str2 = fragment.getString(R.string.vs_ux_msg_unable_to_validate_user);
                                ToastUtils.showToast(activity, str2);
                            }
                        }
                    }
                }
            }
            return;
    }
        }
    }
}
