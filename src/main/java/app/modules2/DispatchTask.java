/*
 * Packs one deferred action into a Runnable. The kind field picks the branch in run(), and that
 * branch casts target and payload to the types it needs, so a mismatched pair fails with
 * ClassCastException only when the task runs. The branches do the following: pass bed info to a
 * module's listener, write one line to a socket, refresh a device row's indication icon, send
 * scanned text to the visible patient lists, restart the analytics recorder, send an XML
 * dataset-details request, report a dataset-enable result, or pass a cellular status to a
 * service's listener. Any kind outside 0–6 takes that last branch.
 */
package app.modules2;

import app.dataset.EnableDatasetRecord;

import helpers.ConcatHelpers;
import helpers.LogHelper;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import app.socket.SocketClient;
import app.clicks.DispatchingCallback;
import app.content.model.ItemGroup;
import app.dataset.ActualDatasetInfo;
import app.analytics.recorder.Recorder;
import app.analytics.recorder.EventRecorder;
import app.collect.ui.CLDevicesFragment;
import app.mypatients.PatientsBaseFragment;
import app.util3.AppUtils;
import app.archive.Logger2;
import app.error.ServerError;
import core.BedInfo;
import xml.CommandResponse;
import network.ConnectionListener;
import network.BatteryStatus;

import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule;
import com.dorsaza.app.digistatmobile.modules.analytics.AnalyticsModule;
import com.dorsaza.app.digistatmobile.modules.indications.INModule;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSModule;
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.List;

public final class DispatchTask implements Runnable {
    /**
     * Branch selector for run(): 0 through 6 have their own cases, and every other value falls to
     * default.
     */
    public final int kind;
    /**
     * The object acted on. Its required type depends on kind, for example SocketClient for 1 and
     * VSModule for 6.
     */
    public final Object target;
    public final Object payload;

    /**
     * Stores the three values without checking them, so a wrong type only shows up inside run().
     */
    public DispatchTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Reads domainInfo once into a local, so the null check and the call use the same
                // reference.
                final ModuleEventListener bed_listener = ((DGMBaseDomainModule) target).domainInfo;
                if (bed_listener != null) {
                    bed_listener.onModuleLoaded((BedInfo) payload);
                } else {
                    Logger2.warn("DGMBaseDomainModule", "onBedInfoUpdate: WARN: no listener attached");
                }
                break;
            case 1:
                final SocketClient socket_manager = (SocketClient) target;
                final String message = (String) payload;
                // only a lock acquired here is released after the write
                boolean b = false;
                // Takes the wake lock only when one exists and is not already held, and records in
                // b whether this call took it.
                if (socket_manager.wakeLock != null && !socket_manager.wakeLock.isHeld()) {
                    b = socket_manager.acquireLock();
                }

                boolean res = false;
                try {
                    if (socket_manager.writer != null) {
                        // Adds a CRLF terminator to the message, and flush pushes the line out at
                        // once instead of leaving it buffered.
                        socket_manager.writer.write(message + "\r\n");
                        socket_manager.writer.flush();
                        // Set only after both write and flush succeed, so a missing writer or a
                        // thrown exception leaves it false.
                        res = true;
                    } else {
                        Logger2.warn("a", "sendMessage: WARN: missing SocketOutput!");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogHelper.warn("sendMessage: WARN: SocketOutput error=", ex.getMessage(), "a");
                    // Stores the exception under the client's own monitor, then marks the client
                    // as stopping and no longer running.
                    synchronized (socket_manager) {
                        socket_manager.lastException = ex;
                    }
                    socket_manager.stopping.set(true);
                    socket_manager.running.set(false);
                } finally {
                    if (b) {
                        socket_manager.releaseLock();
                    }
                }
                // Both warnings below are logged whenever res is false, whether the writer was
                // missing or the write threw.
                if (!res) {
                    LogHelper.warn("sendMessage: WARN: failure sending sync message over the socket! data=", message, "a");
                }
                if (!res) {
                    Logger2.warn("a", "sendMessageAsync: WARN: sendMessage failed!");
                }
                break;
            case 2:
                final CLDevicesFragment collect_fragment = (CLDevicesFragment) target;
                // model must be non-null here, or getPatientCode() throws NullPointerException.
                final String groupKey = collect_fragment.model.getPatientCode();
                final String deviceMacAddress = collect_fragment.model.getPatientCode();

                // Looks up the highest indication level from the INModule payload for the model's
                // code, then passes it with groupKey to updateItemStatus.
                final int imIcon = ((INModule) payload).getMaxIndicationLevel(deviceMacAddress);
                collect_fragment.updateItemStatus(imIcon, groupKey);
                break;
            case 3:
                // The activity is reached through the callback's own target field, not passed in
                // directly.
                final MyPatientsActivity activity = (MyPatientsActivity) ((DispatchingCallback) target).target;
                Logger2.verbose("MyPatientsActivity", "parseHWIBarcodeResult: result=" + payload);
                List<Fragment> fragments = (List<Fragment>) activity.getFragments2();
                for (Fragment fragment : fragments) {
                    // Only non-null, currently visible PatientsBaseFragment instances get the
                    // payload as search text; every other fragment is skipped.
                    if (fragment != null && (fragment instanceof PatientsBaseFragment) && fragment.isVisible()) {
                        ((PatientsBaseFragment) fragment).onSearchTextChanged((String) payload);
                    }
                }
                break;

            case 4:
                Recorder recorder = EventRecorder.getInstance();
                // If stop() throws, upload() is skipped. Either failure is only logged, so the
                // recorder is re-created below in every case.
                try {
                    recorder.stop();
                    recorder.upload();
                } catch (Throwable e) {
                    Logger2.error("a", "sync failed.. " + e.getMessage());
                }
                // Builds a new recorder from the Context payload and registers this
                // AnalyticsModule with it.
                AppUtils.initAnalyticsRecorder((Context) payload).addModule((AnalyticsModule) target);
                Logger2.debug("a", "AnalyticsHandler:: ..restarted.");
                break;

            case 5:
                final VSActivity vital_signs_activity = (VSActivity) target;
                final ItemGroup actual_patient = (ItemGroup) payload;
                Logger2.verbose("VSActivity", "getActualDatasetDetails: patient=" + actual_patient);
                // The request is dropped, with a warning, unless the service is both bound and
                // initialized.
                if (!vital_signs_activity.serviceHelper.serviceBound || !vital_signs_activity.serviceHelper.service.initialized) {
                    Logger2.warn("VSActivity", "getActualDatasetDetails: WARN: Service not bound or bootstrap not completed!");
                    break;
                }
                final ModuleBase vs_module = vital_signs_activity.vsModule;
                if (vs_module != null) {
                    // Builds the request by joining the fixed XML prefix, the patient's id and the
                    // closing tags, then sends it through the DGMService held by the module.
                    // Nothing is sent when vsModule is null.
                    ConcatHelpers.sendJoined("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule><DestinationModule>VitalSignsManager</DestinationModule><Command>GetActualDatasetDetails_RQ</Command><Body><ID>",
                            (String) actual_patient.id, "</ID></Body></MobileMessage>", (DGMService) vs_module.serviceHolder.holder);
                }
                break;

            case 6:
                // The payload must be an EnableDatasetRecord, though only its CommandResponse
                // members are used.
                final CommandResponse vs_command_response = (EnableDatasetRecord) payload;
                VSModule module = (VSModule) target;
                // Success passes null to onVSEnableDatasetComplete, failure a ServerError built
                // from the response code and message; a null activity drops the result.
                if (vs_command_response.isSuccess()) {
                    final VSActivity vs_activity = (VSActivity) module.activity;
                    if (vs_activity != null) {
                        vs_activity.onVSEnableDatasetComplete(null);
                    }
                } else {
                    final ServerError error = new ServerError(vs_command_response.code, vs_command_response.desc);
                    final VSActivity vs_activity = (VSActivity) module.activity;
                    if (vs_activity != null) {
                        vs_activity.onVSEnableDatasetComplete(error);
                    }
                }
                break;

            default:
                // The service's fallbackListener must also be a ConnectionListener. With no
                // listener, the status is only logged.
                ComponentActivity listener = ((DGMService) target).fallbackListener;
                if (listener != null)
                    ((ConnectionListener) listener).updateCellularStatus((BatteryStatus) payload);
                else {
                    boolean isServiceRunning = DGMService.isServiceRunning;
                    Logger2.verbose("DGMService", "onMobileNetworkInfo: no listener attached on this event");
                    break;
                }
                break;
        }
    }

    /**
     * Shortcut for the analytics restart task: fixes kind at 4 with the context as payload and the
     * module as target.
     */
    public DispatchTask(Context context, AnalyticsModule module) {
        this.kind = 4;
        this.payload = context;
        this.target = module;
    }
}
