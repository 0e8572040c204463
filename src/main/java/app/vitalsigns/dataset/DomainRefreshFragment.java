/*
 * After the base completion step, checks whether the selected patient's bed item has been
 * invalidated in the domain module and, if so, shows an OK dialog saying the bed configuration
 * changed.
 */
package app.vitalsigns.dataset;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;

import app.archive.Logger2;
import app.fennelia.ui.CallbackDispatcher;

public class DomainRefreshFragment extends VitalSignsBaseFragment {

    /**
     * Asks the domain module whether the current bed has to be sent again.
     */
    @Override
    public final void onComplete() {
        super.onComplete();

        // Without an activity or patient there is no module to reach and no item to test, so this
        // only logs.
        if (this.activity == null || this.selectedPatient ==  null) {
            Logger2.warn("A", "onDomainRefresh: WARN: activity or patient is null!");
            return;
        }

        // notify domainmodule
        Logger2.verbose("A", String.format("onDomainRefresh: current bed: %s", this.selectedPatient.item));
        // The module registered as Domain must be a DomainModule, or this cast throws.
        DomainModule domainModule = (DomainModule) activity.vsModule.serviceHolder.getModule("Domain");
        boolean bolNeedToNotify = domainModule.isDomainItemInvalidated(selectedPatient.item);
        Logger2.verbose("A", "onDomainRefresh: bolNeedToNotify=" + bolNeedToNotify);

        if (bolNeedToNotify) {
            if (this.activity != null) {
                this.activity.connectionHelper.showOkDialog(
                        this.getString(R.string.messageBedConfigChanged),
                        new CallbackDispatcher(5, this)
                );
            }
        }
    }
}
