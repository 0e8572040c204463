/*
 * Runnable that asks the VitalSignsManager, through the DGMService, for data about one patient.
 * Mode 0 requests the patient's actual dataset list by its id; any other mode requests standard
 * items by its sdId. Both paths first require the activity's service to be bound and its bootstrap
 * finished, and log a warning otherwise. Both send nothing when the activity has no vitals module.
 */
package app.vitalsigns;

import messaging.MessageUtils;
import app.archive.Logger2;
import app.content.model.ScheduledItem;
import app.modules2.ModuleBase;
import app.service.helper.ServiceBindingHelper;

import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import com.dorsaza.app.digistatmobile.service.DGMService;

public final class DatasetFetchTask implements Runnable {
    /**
     * 0 selects the dataset-list request; every other value selects the standard-items request.
     */
    public final int mode;
    public final VSActivity activity;
    public final ScheduledItem patient;

    public DatasetFetchTask(VSActivity vsActivity, ScheduledItem patientItem, int mode) {
        this.mode = mode;
        this.activity = vsActivity;
        this.patient = patientItem;
    }

    @Override
    public final void run() {
        ScheduledItem patientItem = this.patient;
        VSActivity vsActivity = this.activity;
        switch (this.mode) {
            case 0: {
                // Throws NullPointerException here if the activity is null, before anything is
                // logged or sent.
                vsActivity.getClass();
                Logger2.verbose("VSActivity", "getActualDatasetList: patient=" + patientItem);
                ServiceBindingHelper serviceBindingHelper = vsActivity.serviceHelper;
                // && reads bootstrapCompleted only after serviceBound has been found true.
                if (serviceBindingHelper.serviceBound && serviceBindingHelper.service.bootstrapCompleted) {
                    ModuleBase moduleBase = vsActivity.vsModule;
                    // A missing module ends the task quietly, with no warning logged.
                    if (moduleBase != null) {
                        // MessageUtils.send gets the message head, the patient id and the message
                        // tail, plus the service to send through.
                        MessageUtils.send("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule><DestinationModule>VitalSignsManager</DestinationModule><Command>GetActualDatasetList_RQ</Command><Body><ID>", patientItem.id, "</ID></Body></MobileMessage>", (DGMService) moduleBase.serviceHolder.holder);
                        return;
                    }
                    return;
                }
                Logger2.warn("VSActivity", "getActualDatasetList: WARN: Service not bound or bootstrap not completed!");
                return;
            }
            default: {
                vsActivity.getClass();
                // This branch identifies the patient by sdId, not by the id that mode 0 uses.
                Logger2.verbose("VSActivity", "getStdDatasetItems: patient=" + patientItem);
                ServiceBindingHelper serviceBindingHelper = vsActivity.serviceHelper;
                if (serviceBindingHelper.serviceBound && serviceBindingHelper.service.bootstrapCompleted) {
                    ModuleBase moduleBase = vsActivity.vsModule;
                    if (moduleBase != null) {
                        ((DGMService) moduleBase.serviceHolder.holder).sendMessage("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule><DestinationModule>VitalSignsManager</DestinationModule><Command>GetStandardItems_RQ</Command><Body><ID>" + patientItem.sdId + "</ID></Body></MobileMessage>");
                        return;
                    }
                    return;
                }
                Logger2.warn("VSActivity", "getStdDatasetItems: WARN: Service not bound or bootstrap not completed!");
                return;
            }
        }
    }
}
