/*
 * Refreshes the main activity's header panel with the module's pending item, and every kind takes
 * the same path. When the activity is anonymized, the raw item goes to showItem. Otherwise it is
 * wrapped in a DomainItemContainer and shown as a patient in the activity's patient format.
 */
package app.backpress;

import com.dorsaza.app.digistatmobile.BaseMainActivity;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;

import core.DomainItemContainer;

public final class DomainRequestRunnable implements Runnable {
    public final int kind;
    public final BaseMainActivity activity;
    public final DomainModule module;

    public DomainRequestRunnable(BaseMainActivity activity, DomainModule module, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.module = module;
    }

    @Override
    public final void run() {
        boolean anonymized = activity.anonymized;
        switch (kind) {
            case 0:
            case 1:
            default:
                if (anonymized) activity.headerPanel.showItem(module.pendingItem, anonymized);
                else activity.headerPanel.showPatient(activity.getApplicationContext(), activity.patientFormat, new DomainItemContainer(module.pendingItem));
                break;
        }
    }
}
