/*
 * Carries one deferred callback as a Runnable. The constructor stores a target, two untyped
 * payloads, a ServerError and a mode, and run() uses the mode to pick the call. Modes 0 and 1
 * notify SCMModule's listener4 as a FenneLiaView, mode 2 notifies CLModule's listener3, and modes
 * 3 to 5 notify VSModule's activity; any other mode treats the target as a DGMService. Each branch
 * casts its fields, so the caller must pair the mode with a matching target and payload types, or
 * run() throws ClassCastException. A missing receiver is skipped, and only modes 0 and 1 log when
 * that happens.
 */
package app.tasks;

import app.dataset.ValueList;
import app.dataset.ExpiredList;
import device.Bed;
import device.Device;
import app.error.ServerError;
import app.archive.Logger2;
import recordingstatus.RecordingStatus;
import xml.message.DisconnectionRequest;
import xml.message.UpdateStatusResponse;
import app.state.RunState;
import Y3.UserInfo;
import session.UserSessionListener;

import com.dorsaza.app.digistatmobile.modules.collect.CLModule;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.ArrayList;
import java.util.HashMap;

public final class ActionRunner implements Runnable {
    @Override
    public final void run() {
        // Copies the fields into locals so each branch below can cast them to the types its mode
        // expects.
        ServerError error = this.listener; Object item_1 = this.first; Object item_2 = this.second; Object mObject = this.target;

        switch (this.mode) {
            case 0:
                // Mode 0: first is an UpdateStatusResponse and second a RunState; the bed id,
                // alarm text and device-alarm count are unpacked from the response for
                // updateStatus.
                if (((SCMModule) mObject).listener4 != null)
                    ((FenneLiaView) ((SCMModule) mObject).listener4).updateStatus(
                            error,((UpdateStatusResponse) item_1).bedId,
                            (RunState) item_2,
                            ((UpdateStatusResponse) item_1).alarmText,
                            ((UpdateStatusResponse) item_1).countDeviceAlarms()
                    );
                else Logger2.warn("SCMModule","onCommandReceived:UpdateStatusRQ: no listener attached to the event");
                return;
            case 1:
                Bed bed;
                // Mode 1: second is a DisconnectionRequest and first the Bed to merge into; the
                // request must be non-null because the listener call below reads its bedRecord
                // even when bed is null.
                DisconnectionRequest message = (DisconnectionRequest) item_2;
                bed = (Bed) item_1;

                if (bed != null) {
                    Device current;
                    // Devices are looked up in bed.devices by the record's key, so a repeated
                    // message for the same key updates the stored device instead of adding a
                    // second one.
                    String deviceKey = message.bedRecord.getKey();
                    current = (Device) bed.devices.get(deviceKey);

                    // An unknown key adopts the incoming record itself as the bed's device, after
                    // giving it the incoming observations.
                    if (current == null) {
                        current = message.bedRecord;
                        current.setObservations(message.bedList);
                        bed.addDevice(current);
                    } else {
                        // A known device keeps its identity; only its observations, its lastUpdate
                        // and, when changed, its status are copied over.
                        current.setObservations(message.bedList);
                        current.lastUpdate = message.bedRecord.lastUpdate;

                        // update status info
                        if (!current.status.equals(message.bedRecord.status)) {
                            Logger2.debug("SCMModule", "onCommandReceived::onSCMAcquisitionUpdate: status has changed for device '" + message.bedRecord.getKey() + "'. Updating..");
                            Logger2.verbose("SCMModule", "onCommandReceived::onSCMAcquisitionUpdate: status: current=" + current.status + ", new=" +  message.bedRecord.status);
                            // The status is cloned so the stored device does not share one status
                            // object with the incoming message.
                            current.status = message.bedRecord.status.clone();
                        }
                    }
                }

                // The listener is notified whether or not a bed was given, and receives the raw
                // record and list from the request.
                if (((SCMModule) mObject).listener4 != null) {
                    ((FenneLiaView) ((SCMModule) mObject).listener4).onAcquisitionUpdate(
                            error,
                            bed,
                            message.bedRecord,
                            message.bedList
                    );
                } else {
                    Logger2.verbose("SCMModule", "onCommandReceived::onSCMAcquisitionUpdate: WARN: no listener attached");
                }

                return;
            case 2:
                // Mode 2: both payloads are RecordingStatus values handed to showPair with the
                // error; nothing is logged when listener3 is absent.
                RecordingStatus status1 = (RecordingStatus) item_1;
                RecordingStatus status2 = (RecordingStatus) item_2;

                if (((CLModule) mObject).listener3 !=  null)
                    ((CLModule) mObject).listener3.showPair(status1, status2, error);
                return;
            case 3:
                // Mode 3: both payloads are strings forwarded unchanged to onVSActualDatasetAdded.
                if (((VSModule) mObject).activity != null)
                    ((VSModule) mObject).activity.onVSActualDatasetAdded(error, (String) item_1, (String) item_2);
                return;
            case 4:
                ExpiredList datasets;
                if (((VSModule) mObject).activity != null) {
                    // Mode 4: only the ExpiredList timestamp is forwarded, with second as the
                    // dataset list.
                    datasets = (ExpiredList) item_1;
                    ((VSModule) mObject).activity.onVSGetActiveDatasets(datasets.timestamp, (ArrayList) item_2, error);
                }

                return;
            case 5:
                ValueList vitalSigns;
                if (((VSModule) mObject).activity != null) {
                    // Mode 5: only the ValueList title is forwarded, with second as the item list.
                    vitalSigns = (ValueList) item_1;
                    ((VSModule) mObject).activity.onVSGetStdDatasetItems(vitalSigns.title, (ArrayList) item_2, error);
                }

                return;
        }

        // Any mode outside 0 to 5 lands here. The target is a DGMService whose activity must be a
        // UserSessionListener, first is the UserInfo and second is a HashMap of credentials.
        if (((DGMService) mObject).activity != null) {
            HashMap credentialsMap = (HashMap) item_2;
            ((UserSessionListener) ((DGMService) mObject).activity).onUserVerified((UserInfo) item_1, credentialsMap, error);
        }
    }

    // variables
    public final Object target;
    public final Object first;
    public final Object second;
    /**
     * Passed unchanged as the error argument of whichever callback the mode selects.
     */
    public final ServerError listener;
    /**
     * Selects the branch in run(); it is fixed at construction.
     */
    public final int mode;

    // constructor
    public ActionRunner(SCMModule target, ServerError listener, UpdateStatusResponse response, RunState status) {
        // Shorthand for mode 0, the FenneLia status update.
        this.mode = 0; this.target = target;
        this.listener = listener; this.first = response; this.second = status;
    }
    /**
     * General form: the caller must pair the mode with the target and payload types that run()
     * casts to for that mode.
     */
    public ActionRunner(Object target, Object first, Object second, ServerError listener, int mode) {
        this.mode = mode; this.target = target; this.first = first; this.second = second;
        this.listener = listener;
    }

}
