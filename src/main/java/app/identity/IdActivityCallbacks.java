package app.identity;

import app.error.ErrorInfo;
import app.error.ServerError;
import app.modules2.ModuleEventListener;
import app.ui.dispatch.BedCounter;
import app.ui.dispatch.DeviceInfo;
import app.ui.dispatch.PatientRecord;
import app.ui.dispatch.TaskDispatcher;
import identity.CaptureMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Callback interface for ID activity events.
 */
public interface IdActivityCallbacks extends ModuleEventListener {

    void onPatientsListed(ArrayList items, ServerError error);

    void onDevicesLoaded(ServerError error, List devices);

    void onStatusUpdate(String status, ServerError error);

    void onScannerStarted(CaptureMethod method);

    void onSearchResults(ArrayList items, ServerError error);

    void onPatientUpdated(DeviceInfo patient, ServerError error);

    void onPatientCreated(DeviceInfo address, ServerError error);

    /**
     * Receives valid and invalid creation results alike. The error is null only when the new
     * patient id is usable.
     */
    void onPatientCreateFailed(PatientRecord result, ErrorInfo error);

    void onPatientAssociated(DeviceInfo item, ServerError error);

    /**
     * When driven by a device-list result, error and list are never both null.
     */
    void onDevicesError(ErrorInfo error, ArrayList patients);

    void onDeviceConnected(ServerError error);

    void onRecordSaved(BedCounter device, ServerError error);

    void onErrorMessage(String message);

    void onDeviceAttached(TaskDispatcher task, ServerError error);

    void onConnectFailed(ServerError error);

    void showMessage(String message);

    void onTokenReceived(String token, ServerError error);

    /**
     * Called from two runnable types with the same error argument.
     */
    void onDetachStarted(ServerError error);

    void onItemsLoaded(ArrayList items, ServerError error);

    void onPatientFound(DeviceInfo patient, ServerError error);

    void onSessionEnded(ServerError error);

    void refresh();

    void onPatientsRetrieved(DeviceInfo address, List list, ServerError error);

    void onDeviceDetached(ServerError error);

    void onPatientLinked(DeviceInfo patient, ServerError error);

    void onFlowCancelled(ServerError error);

    void onScanStarted(CaptureMethod method);

    void onScannerStopped(CaptureMethod method);

    void onCancelled(ServerError error);

    void onRetry(ServerError error);

    void onRecordsLoaded(ArrayList items, ServerError error);

    void onPatientSelected(DeviceInfo patient, ServerError error);
}
