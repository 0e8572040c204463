/*
 * Runnable that asks the VitalSignsManager to resend a patient's datasets. Mode 0 requests all
 * datasets; any other mode requests only the active ones. The default branch checks that the
 * activity's service is bound and bootstrapped and logs a warning otherwise. Mode 0 checks only
 * that the activity has a vitals module before sending.
 */
package app.vitalsigns;

import app.archive.Logger2;
import app.modules2.ModuleBase;
import app.service.helper.ServiceBindingHelper;
import app.tags.ItemSet;

import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import com.dorsaza.app.digistatmobile.service.DGMService;

import core.DomainItemContainer;

public final class DatasetRefreshTask implements Runnable {
    public final int mode;
    public final VSActivity activity;
    /**
     * Stored as ItemSet; the assignment in run relies on ItemSet being a DomainItemContainer.
     */
    public final ItemSet patient;

    public DatasetRefreshTask(VSActivity vsActivity, ItemSet itemSet, int mode) {
        this.mode = mode;
        this.activity = vsActivity;
        this.patient = itemSet;
    }

    @Override
    public final void run() {
        // Read through DomainItemContainer; both requests use item.patient.id as the ID.
        DomainItemContainer domainItemContainer = this.patient;
        VSActivity vsActivity = this.activity;
        switch (this.mode) {
            case 0: {
                // Throws NullPointerException here if the activity is null, before logging.
                vsActivity.getClass();
                Logger2.verbose("VSActivity", "refreshAllDatasets: patient=" + domainItemContainer);
                ModuleBase moduleBase = vsActivity.vsModule;
                // In this branch the module is the only thing checked before sending.
                if (moduleBase != null) {
                    ((DGMService) moduleBase.serviceHolder.holder).sendMessage("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule><DestinationModule>VitalSignsManager</DestinationModule><Command>GetAllDatasets_RQ</Command><Body><ID>" + domainItemContainer.item.patient.id + "</ID></Body></MobileMessage>");
                    return;
                }
                return;
            }
            default: {
                vsActivity.getClass();
                Logger2.verbose("VSActivity", "refreshActiveDatasets: patient=" + domainItemContainer);
                ServiceBindingHelper serviceBindingHelper = vsActivity.serviceHelper;
                // bootstrapCompleted is read only when serviceBound is true.
                if (serviceBindingHelper.serviceBound && serviceBindingHelper.service.bootstrapCompleted) {
                    ModuleBase moduleBase = vsActivity.vsModule;
                    // A missing module returns quietly; only the unbound or not-bootstrapped case
                    // logs a warning.
                    if (moduleBase != null) {
                        ((DGMService) moduleBase.serviceHolder.holder).sendMessage("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule><DestinationModule>VitalSignsManager</DestinationModule><Command>GetActiveDatasets_RQ</Command><Body><ID>" + domainItemContainer.item.patient.id + "</ID></Body></MobileMessage>");
                        return;
                    }
                    return;
                }
                Logger2.warn("VSActivity", "refreshActiveDatasets: WARN: Service not bound or bootstrap not completed!");
                return;
            }
        }
    }
}
