/*
 * Extends the base fragment's domain-refresh callback. After the base logging, it asks the Domain
 * module whether the selected patient's domain item was invalidated and, if so, shows an OK dialog
 * whose callback is a CommandDispatcher bound to this fragment.
 */
package app.vitalsigns.dataset;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.dialog.DialogManager;
import app.dispatch.CommandDispatcher;

public class DomainRefreshFragment2 extends VitalSignsBaseFragment {
    @Override
    public void onComplete() {
        super.onComplete();
        if (this.activity != null && this.selectedPatient != null) {
            Logger2.verbose("d", String.format("onDomainRefresh: current bed: %s", this.selectedPatient.item));
            // The cast expects the holder to return a DomainModule for the "Domain" key; any other
            // type throws ClassCastException.
            DomainModule module = (DomainModule) this.activity.vsModule.serviceHolder.getModule("Domain");
            boolean bolNeedToNotify = module.isDomainItemInvalidated(this.selectedPatient.item);
            ViewUtils.logFlag("onDomainRefresh: bolNeedToNotify=", "d", bolNeedToNotify);
            if (bolNeedToNotify && this.activity != null) {
                DialogManager dialogManager = this.activity.connectionHelper;

                dialogManager.showOkDialog(getString(R.string.dataset_domain_item_invalidated), new CommandDispatcher(2, this));
            }
        } else {
            Logger2.warn("d", "onDomainRefresh: WARN: activity or patient is null!");
        }
    }
}
