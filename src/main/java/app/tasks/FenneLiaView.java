/*
 * Defines the callback set that a view implements on top of ModuleEventListener. SCMModule holds
 * the implementation as listener4. The runners in this package, including ModuleIntRunner and
 * ModuleStringRunner, cast that field to this type and invoke a single method when it is non-null.
 * When the field is null, these runners make no call at all.
 */
package app.tasks;

import alarm.AlarmEvent;
import device.Bed;
import device.Device;
import device.DeviceEvent;
import app.error.ErrorInfo;
import app.error.ServerError;
import app.modules2.ModuleEventListener;
import app.geometry.ExtraItemSet;
import app.record.Session;
import app.state.RunState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Callbacks the FenneLia module makes on its attached view. The runners here cast
 * SCMModule.listener4 to this type and call one method each. ModuleRunner drives progress,
 * ModuleBooleanRunner drives refreshing, saving and button state, ListenerRunner drives save and
 * server-error results, and ActionRunner drives status and acquisition updates.
 */
public interface FenneLiaView extends ModuleEventListener {
    void dismissDialog();
    void showInfoDialog(String message);
    /**
     * ModuleRunner calls this for every mode other than 0; mode 0 calls showProgress instead.
     */
    void hideProgress();
    /**
     * ModuleBooleanRunner routes mode 0 to setRefreshing, mode 1 to setSaving and every other mode
     * here.
     */
    void setButtonsEnabled(boolean enabled);
    void setReadOnly(boolean readOnly);
    void setRefreshing(boolean refreshing);
    void setSaving(boolean saving);
    void showErrorCode(int code, String description);
    void showCommandResult(ExtraItemSet items, ErrorInfo error);
    void showDevices(ArrayList devices, ServerError error);
    /**
     * ActionRunner mode 0 passes the response's bed id as deviceId, its alarm text as message and
     * its device-alarm count as code.
     */
    void updateStatus(ServerError error, String deviceId, RunState state, String message, int code);
    void updateDevices(ErrorInfo current, ArrayList old);
    void addDevices(ErrorInfo current, ArrayList old);
    void showItems(ArrayList items);
    void showNotes(ArrayList notes);
    void showCount(int count);
    void showToast(String message);
    void clearList();
    void updateList(ErrorInfo current, ArrayList old);
    void refresh();
    void showProgress();
    void setSelectedIndex(int index);
    void showDataMap(HashMap data);
    void showPatientVitals(Session session, ErrorInfo error);
    void showVitalsMap(HashMap vitals);
    void showReadings(ArrayList readings);
    void showSearchResults(ServerError e, List result);
    void showPatientName(String name);
    void onDeviceSelected(ServerError error);

    void onSaveComplete(ServerError e);
    /**
     * ActionRunner mode 1 may pass a null bed; device and onesOld come straight from the
     * DisconnectionRequest's record and list.
     */
    void onAcquisitionUpdate(ServerError error, Bed current, Device device, ArrayList onesOld);
    void updateDeviceStatus(ServerError e);
    void showServerError(ServerError e);
    void onAcquisitionResult(DeviceEvent event, String nModule, String nPort, ServerError e);
    void showError(String message);
    void showDeviceDetails(AlarmEvent message, ErrorInfo info);

    void onSCMStatusChanged();
    void onSCMImageListReceived(ArrayList list, ServerError err);
    void onSCMPatientDeviceEvent(DeviceEvent snapshot, String patientId, String bedId, ServerError err);
    void onSCMSnapshotWaveform(Object waveform, ServerError err);
    void onAlarmFilterChanged(AlarmEvent alarmFilter, ErrorInfo error);
    void onAlarmsReleased(int count);
    void updateDomainStatus(int level, String name);
}
