/*
 * Callbacks the identity screen receives from its module. They cover server replies about devices,
 * patients, locations and monitoring, capture-method changes for each code kind, and plain
 * refresh, retry or message notices. Most reply callbacks pair a payload with a ServerError given
 * second; a few take the error first or carry only the error.
 */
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

    void onAssignedDevicesReceived(ArrayList items, ServerError error);

    /**
     * The error comes before the list here, unlike most reply callbacks.
     */
    void onDevicesLoaded(ServerError error, List devices);

    void onResolveDeviceBarcode(String status, ServerError error);

    /**
     * Reports the capture method, such as NFC, that patient codes now use; device and resource
     * codes have matching callbacks below.
     */
    void onPatientCodeTypeChange(CaptureMethod method);

    void onLocationReceived(ArrayList items, ServerError error);

    void onUnassignedDeviceInfoUpdate(DeviceInfo patient, ServerError error);

    void onDeviceAssignedInfoUpdate(DeviceInfo address, ServerError error);

    /**
     * Receives the patient that a scanned code names, found or not. The error is null only when
     * the patient id is usable.
     */
    void onPatientReceived(PatientRecord result, ErrorInfo error);

    void onDeviceReceived(DeviceInfo item, ServerError error);

    /**
     * The error comes first. The list handed to IDActivity's method of this name comes from a
     * search reply's devices, and a null list with no server error arrives as an error.
     */
    void onDeviceSearch(ErrorInfo error, ArrayList patients);

    void onMonitorStart(ServerError error);

    void onAssignedDevicesByIDReceived(BedCounter device, ServerError error);

    void onRetry(String message);

    void onDeviceAcquisitionUpdate(TaskDispatcher task, ServerError error);

    void onPatientPictureSaved(ServerError error);

    void onMessage(String message);

    void onResolveResourceCode(String token, ServerError error);

    void onDeviceAttachedByUser(ServerError error);

    void onAssignedDevicesByDomainReceived(ArrayList items, ServerError error);

    void onDeviceDetached(DeviceInfo patient, ServerError error);

    void onPatientPictureDeleted(ServerError error);

    void refresh();

    /**
     * Carries the device, the parameter list from its last communication data, and the reply's
     * error.
     */
    void onDeviceParamsReceived(DeviceInfo address, List list, ServerError error);

    void onMonitorStop(ServerError error);

    void onDeviceAttached(DeviceInfo patient, ServerError error);

    void onDeviceDetachedByUser(ServerError error);

    void onDeviceCodeTypeChange(CaptureMethod method);

    void onResourceCodeTypeChange(CaptureMethod method);

    void onDeviceResourceUpdate(ServerError error);

    void onDeviceDriverEdited(ServerError error);

    void onUnassignedDevicesReceived(ArrayList items, ServerError error);

    void onPatientEdited(String patientId);

    void onSearchPanelRefresh();

    void onDeviceUnlinked(DeviceInfo patient, ServerError error);

    /**
     * Told when the identity flow was cancelled; screens that show the flow override it.
     */
    default void onFlowCancelled(ServerError error) {
    }
}
