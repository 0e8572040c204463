/*
 * Delivers a parsed server reply for the identity module to its ID activity. The type chooses the
 * reply class the message is cast to, and the callback that receives its payload together with the
 * error from IDModule.toResult. A type that does not match the message's class fails with a
 * ClassCastException. Patient and device-search replies get extra checks that turn a successful
 * but unusable reply into an error with code 100. Patient creation selects the new patient or
 * shows a toast itself.
 */
package app.identity;

import app.archive.Logger2;
import app.error.ErrorInfo;
import app.error.ServerError;
import app.messages2.AcquisitionRq;
import app.messages2.CallHandle;
import app.messages2.DeviceAssignedInfoUpdateRq;
import app.messages2.DeviceAttachedRq;
import app.messages2.DeviceDetachedRq;
import app.messages2.DeviceUnassignedInfoUpdateRq;
import app.messages2.DeviceUnassignedRq;
import app.messages2.GetDeviceRs;
import app.messages2.GetDeviceSnapshotRs;
import app.messages2.GetLastCommunicationDataRs;
import app.messages2.GetLocationsRs;
import app.messages2.GetPatientByCodeRs;
import app.messages2.SearchRs;
import helpers.ToastUtils;
import app.ui.dispatch.DeviceInfo;
import app.ui.dispatch.PatientRecord;
import app.ui.dispatch.TaskDispatcher;
import core.DomainItem;
import core.PatientData;
import xml.ParsedMessage;

import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.modules.identity.IDModule;

import java.util.ArrayList;
import java.util.List;

public final class IdCallbackRunnable implements Runnable {
    /**
     * Types 0 to 15 are listed cases; any other value is treated as a device snapshot reply.
     */
    public final int type;

    public final IDModule module;

    public final ParsedMessage message;

    public IdCallbackRunnable(IDModule iDModule, ParsedMessage parsedMessage, int i) {
        this.type = i;
        this.module = iDModule;
        this.message = parsedMessage;
    }

    @Override
    public final void run() {
        ParsedMessage parsedMessage = this.message;
        IDModule iDModule = this.module;
        // Each branch reads module.activity when it runs and drops the reply if it is null.
        switch (this.type) {
            case 0: {
                IDActivity activity = iDModule.activity;
                if (activity != null) {
                    GetLastCommunicationDataRs communicationData = (GetLastCommunicationDataRs) parsedMessage;
                    // The device and the parameter list both come from the last-communication-data
                    // reply.
                    activity.onDeviceParamsReceived(communicationData.getDevice(), communicationData.params, IDModule.toResult(parsedMessage));
                    return;
                }
                return;
            }
            case 1: {
                IDActivity activity = iDModule.activity;
                if (activity != null) {
                    activity.onMonitorStop(IDModule.toResult(parsedMessage));
                    return;
                }
                return;
            }
            case 2: {
                IDActivity activity = iDModule.activity;
                if (activity != null) {
                    activity.onMonitorStart(IDModule.toResult(parsedMessage));
                    return;
                }
                return;
            }
            case 3: {
                IDActivity activity = iDModule.activity;
                if (activity != null) {
                    activity.onPatientPictureSaved(IDModule.toResult(parsedMessage));
                    return;
                }
                return;
            }
            case 4: {
                IDActivity activity = iDModule.activity;
                if (activity != null) {
                    activity.onDeviceResourceUpdate(IDModule.toResult(parsedMessage));
                    return;
                }
                return;
            }
            case 5: {
                IDActivity activity = iDModule.activity;
                if (activity != null) {
                    // Cases 5 to 7 pass the device carried by the attach, unassign or detach
                    // request message, together with that message's result.
                    activity.onDeviceAttached(((DeviceAttachedRq) parsedMessage).getDevice(), IDModule.toResult(parsedMessage));
                    return;
                }
                return;
            }
            case 6: {
                IDActivity activity = iDModule.activity;
                if (activity != null) {
                    activity.onDeviceUnlinked(((DeviceUnassignedRq) parsedMessage).getDevice(), IDModule.toResult(parsedMessage));
                    return;
                }
                return;
            }
            case 7: {
                IDActivity activity = iDModule.activity;
                if (activity != null) {
                    activity.onDeviceDetached(((DeviceDetachedRq) parsedMessage).getDevice(), IDModule.toResult(parsedMessage));
                    return;
                }
                return;
            }
            case 8: {
                IDActivity activity = iDModule.activity;
                if (activity != null) {
                    AcquisitionRq acquisition = (AcquisitionRq) parsedMessage;
                    ServerError serverError = IDModule.toResult(parsedMessage);
                    TaskDispatcher task = acquisition.getDispatcher();
                    activity.onDeviceAcquisitionUpdate(task, serverError);
                    return;
                }
                return;
            }
            case 9: {
                IDActivity activity = iDModule.activity;
                if (activity != null) {
                    activity.onLocationReceived(((GetLocationsRs) parsedMessage).getLocations(), IDModule.toResult(parsedMessage));
                    return;
                }
                return;
            }
            case 10: {
                IDActivity activity = iDModule.activity;
                if (activity != null) {
                    activity.onUnassignedDeviceInfoUpdate(((DeviceUnassignedInfoUpdateRq) parsedMessage).getDevice(), IDModule.toResult(parsedMessage));
                    return;
                }
                return;
            }
            case 11: {
                IDActivity activity = iDModule.activity;
                if (activity != null) {
                    activity.onDeviceAssignedInfoUpdate(((DeviceAssignedInfoUpdateRq) parsedMessage).getDevice(), IDModule.toResult(parsedMessage));
                    return;
                }
                return;
            }
            case 12:
                if (iDModule.activity != null) {
                    PatientRecord patientRecord = ((GetPatientByCodeRs) parsedMessage).getRecord();
                    ErrorInfo errorInfo = IDModule.toResult(parsedMessage);
                    // The id check runs only when the server reported no error, so a server error
                    // always wins. Otherwise an id that is null, empty or exactly "0" becomes
                    // ErrorInfo code 100. Example: a successful reply whose patient id is "0"
                    // reaches onPatientReceived with that code 100 error.
                    if (errorInfo == null) {
                        PatientData patient = patientRecord.patient;
                        String id = patient.id;
                        // contentEquals compares the whole string, so an id such as "00" or " 0"
                        // counts as valid.
                        if (id == null || id.isEmpty() || patient.id.contentEquals("0")) {
                            errorInfo = new ErrorInfo("Invalid patient data", 100);
                        }
                    }
                    iDModule.activity.onPatientReceived(patientRecord, errorInfo);
                }
                return;
            case 13:
                if (iDModule.activity != null) {
                    // Patient creation replies take their record from the call handle and apply
                    // the same id check as case 12.
                    PatientRecord record = ((CallHandle) parsedMessage).getRequest();
                    ErrorInfo error = IDModule.toResult(parsedMessage);
                    if (error == null) {
                        PatientData patient = record.patient;
                        String id = patient.id;
                        if (id == null || id.isEmpty() || patient.id.contentEquals("0")) {
                            error = new ErrorInfo("Invalid patient data", 100);
                        }
                    }
                    // The DomainItem pairs the record's bed and patient. It is built before the
                    // error branch, so the log line shows it in both outcomes.
                    DomainItem domainItem = new DomainItem(record.bed, record.patient);
                    IDActivity activity = iDModule.activity;
                    Class activityClass = activity.getClass();
                    String simpleName = activityClass.getSimpleName();
                    Logger2.verbose("IDActivity", String.format("onCreatePatient: {%s} error=%s, item=%s", new Object[]{simpleName, error, domainItem}));
                    // On success the activity selects the new patient directly. On failure the
                    // formatted error is only shown as a toast, and no callback receives it.
                    if (error == null) {
                        activity.selectPatient(domainItem);
                    } else {
                        String errorMessage = error.formatMessage();
                        ToastUtils.show(activity, errorMessage);
                    }
                }
                return;
            case 14:
                if (iDModule.activity != null) {
                    ArrayList devices = ((SearchRs) parsedMessage).getDevices();
                    ErrorInfo error = IDModule.toResult(parsedMessage);
                    // Only a null device list becomes an error. An empty list with no server error
                    // is passed on as a valid, empty search.
                    if (error == null && devices == null) {
                        error = new ErrorInfo("Invalid device data", 100);
                    }
                    iDModule.activity.onDeviceSearch(error, devices);
                }
                return;
            case 15: {
                IDActivity activity = iDModule.activity;
                if (activity != null) {
                    // No extra checks here; the device info and the error are passed as they are.
                    DeviceInfo device = ((GetDeviceRs) parsedMessage).getDeviceInfo();
                    ServerError error = IDModule.toResult(parsedMessage);
                    activity.onDeviceReceived(device, error);
                }
                return;
            }
            default: {
                IDActivity activity = iDModule.activity;
                if (activity != null) {
                    // The snapshot's params field is cast to List at the call, and this callback
                    // takes the error first.
                    Object items = ((GetDeviceSnapshotRs) parsedMessage).params;
                    ServerError error = IDModule.toResult(parsedMessage);
                    activity.onDevicesLoaded(error, (List) items);
                    return;
                }
                return;
            }
        }
    }
}
