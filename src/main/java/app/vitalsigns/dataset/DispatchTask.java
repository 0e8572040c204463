/*
 * A single Runnable carries a target object, two payload objects and an integer kind. When it
 * runs, it switches on kind to do one deferred callback. These include recalculating a vital-signs
 * score, handing server results to the listener or activity of a module, showing the outcome of a
 * system check, processing keep-alive latency and the bootstrap timeout, removing technical
 * alarms, applying a configuration update, sending a dataset-enable request, testing a connection,
 * and showing the login logo. The code that builds the task must choose a kind and fill target,
 * first and second with the types that branch casts to; any other combination throws
 * ClassCastException when the task runs. Some branches post more work to the main looper, and
 * every unlisted kind falls through to the user-badge branch.
 */
package app.vitalsigns.dataset;

import reflection.MiscHelpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.dorsaza.app.digistatmobile.BaseMainActivity;
import com.dorsaza.app.digistatmobile.LoginActivityBase;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper;
import com.dorsaza.app.digistatmobile.modules.collect.CLModule;
import com.dorsaza.app.digistatmobile.modules.communication.CommunicationModule;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.identity.IDModule;
import com.dorsaza.app.digistatmobile.modules.keepalive.KeepAliveModule;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.ui.rows.ScoreRow2;
import app.modules2.ModuleBase;
import app.modules2.KeyValuePair;
import app.error.ServerError;
import app.error.ErrorInfo;
import app.xml.TextRequest;
import app.xml.DomainMessage;
import app.entries.EntryBuffer;
import app.dialog.DialogManager;
import app.dialog.ConfirmCallback;
import app.log.MessageInfo;
import app.vitals.row.CallbackHandler;
import app.vitals.row.CallbackDispatcher;
import app.dataset.details.CallbackHolder;
import app.clicks.DispatchRunnable;
import app.common.Bed;
import app.content.model.ItemGroup;
import app.content.model.ReminderSetting;
import app.tags.ItemSet;
import app.dataset.Intervals;
import app.fennelia.ui.BaseSCMFragment;
import alarm.AlarmEvent;
import app.tasks.FenneLiaView;
import app.ui.dispatch.BedCounter;
import settings.QuareriaSettings;
import app.prefs.AppPreferences;
import app.service.helper.ListenerCallTask;
import app.notification4.BaseNotificationHelper;
import app.alarm.Alarm;
import alarm.AlarmInfo;
import alarm.AlarmListResponse;
import app.ui.util2.FileUtils;
import app.user.UserRef;
import app.backpress.SettingsPermissionCallback;
import recordingstatus.RecordingStatus;
import core.DomainCallbacks;
import responsemodel.DeviceResponse;
import socket.pool.ConnectionDesc;
import socket.pool.ConnectionManager;
import socket.pool.PoolEntry;
import xml.message.DeviceEventByUniteSnapshotResponse;
import xml.ParsedMessage;
import device.DeviceEvent;
import app.motion.MotionUtils;
import session.UserSessionListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runnable whose final fields are set once by a constructor and then read by run(). The kind value
 * decides how the three object fields are cast and used.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the switch branch in run(). Values 0 to 15 except 10 and 16, plus 17 to 20, have
     * their own branch; 10 is the connection test, and 16 and any other value reach the default
     * branch.
     */
    public final int kind;
    /**
     * Untyped payloads whose meaning depends on kind. For example, with kind 1, target is a
     * DomainModule, first is an ArrayList and second is a ServerError.
     */
    public final Object target, first, second;

    /**
     * The parameter order is target, first, kind, second, which differs from the field order;
     * callers must match it.
     */
    public DispatchTask(Object target, Object first, int kind, Object second) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }


    /**
     * Performs exactly one branch for the stored kind. It runs on whatever thread executes the
     * task, and some branches block or touch views, so the caller has to pick that thread.
     */
    @Override
    public final void run() {
        // Fields are copied into locals that have the same names, and every branch reads these
        // locals.
        Object target = this.target;
        Object first = this.first;

        Object second = this.second;

        // kind selects which deferred callback runs
        switch (kind) {
            // Score calculation for a VitalSignsDatasetFragment target. The row manager refreshes
            // all rows and checks validity before the fragment builds the values the score needs.
            case 0:

                Logger2.debug("v", "forceCalculateScoreNoWarning::run: CalculateScoreClickListener");
                ((VitalSignsDatasetFragment) target).rowManager.refreshAll();
                ((VitalSignsDatasetFragment) target).rowManager.isAllValid();

                // The score row in first may be null. Only a non-null row is reset and later asked
                // to show the missing-values text.
                var scoreRow = (ScoreRow2)first;
                var reset = scoreRow != null;

                if( reset ) {
                    scoreRow.resetValues();
                }

                final var valuesList = ((VitalSignsDatasetFragment) target).rowManager.generateItemsForScore();

                // An empty list means some values needed for the score are missing. With a row,
                // the row shows null values plus the String in second; without a row, the fragment
                // falls back to forceCalculateScore.
                if (valuesList.isEmpty()) {
                    Logger2.verbose("v", "CalculateScoreClickListener: missing some values needed to calculate score");
                    if( reset ) {
                        scoreRow.showValues(null, (String)second);
                    } else {
                        ((VitalSignsDatasetFragment) target).forceCalculateScore();
                    }
                } else {
                    ((VitalSignsDatasetFragment) target).showProgress();
                    // With values present, progress is shown. The pendingConfirm flag then picks
                    // the call: false sends the list with the dataset id, and true sends it with
                    // the patient id.
                    if (!((VitalSignsDatasetFragment) target).pendingConfirm) {
                        ((VitalSignsDatasetFragment) target).activity.vsModule.sendDeletedDatasets( ((VitalSignsDatasetFragment) target).dataset.id, valuesList);
                    } else {
                        ((VitalSignsDatasetFragment) target).activity.vsModule.sendAddedDatasets( (String)((VitalSignsDatasetFragment) target).patient.id, valuesList );
                    }
                }

                break;

            // Domain filtered-list result. The module listener is cast to DomainCallbacks and gets
            // the list in first and the error in second.
            case 1:

                if (((DomainModule) target).hasListener()) {
                    ((DomainCallbacks) ((DomainModule) target).listener)
                            .onFilteredList((ArrayList) first,
                                    (ServerError) second);
                } else {
                    // With no listener, the result is dropped and only a warning is logged.
                    Logger2.warn("DomainModule", "onCommandReceived:SearchRS: WARN: no listener attached (1)");
                }
                break;

            // Same listener check as kind 1, but only the text of the TextRequest in first is
            // forwarded, together with the error.
            case 2:

                if (((DomainModule) target).hasListener()) {
                    ((DomainCallbacks) ((DomainModule) target).listener)
                            .onMessage(((TextRequest) first).text,
                                    (ServerError) second);
                } else {
                    Logger2.warn("DomainModule", "onCommandReceived::ResolvePatientCodeRS: WARN: no listener attached (1)");
                }
                break;

            // Result of a system check for a CallbackHandler whose owner is a BaseMainActivity. A
            // non-null ErrorInfo in first means failure, and its formatted text is logged and
            // shown to the user.
            case 3:

                if (first != null) {
                    ViewUtils.warnWithValue("checkWhiteListed::onSystemCheck: WARN: ", ((ErrorInfo)first).formatMessage(), "BaseMainActivity");
                    ViewUtils.showMessage((BaseMainActivity) ((CallbackHandler) target).owner, ((ErrorInfo)first).formatMessage());
                } else {
                    // On success, second holds an EntryBuffer of check entries.
                    EntryBuffer list = (EntryBuffer) second;
                    // A dialog is shown only when at least one entry is active and an active entry
                    // has the name given by the string resource; otherwise nothing visible
                    // happens.
                    if (!list.allInactive() && list.hasActiveName(((BaseMainActivity) ((CallbackHandler) target).owner).getString(2131952590))) {
                        BaseMainActivity obj = (BaseMainActivity) ((CallbackHandler) target).owner;
                        // The new DialogManager is kept in the activity's whitelistDialog field.
                        obj.whitelistDialog = new DialogManager(obj);
                        // The yes/no answer goes to a CallbackDispatcher of kind 8, which receives
                        // this task; the message is built by joinKindOne.
                        obj.whitelistDialog.showYesNoDialog(obj.getString(2131952601), list.joinKindOne(), new CallbackDispatcher(8, this), obj.getString(2131952598), obj.getString(2131952599));
                        Logger2.debug("BaseMainActivity", "Adding app whitelisted dialog");
                    }
                }
                break;

            // Same system-check result as kind 3, but for a CallbackHolder target, and with a
            // choice between a message, one dialog, or a summary.
            case 4:

                if (first != null) {

                    // A null formatted message gets a placeholder description before it is logged
                    // and shown.
                    if( ((ErrorInfo)first).formatMessage() == null ) {
                        ((ErrorInfo)first).desc = "NULL error";
                    }
                    Logger2.error("BaseMainActivity", ((ErrorInfo)first).formatMessage());
                    ViewUtils.showMessage((BaseMainActivity) ((CallbackHolder) target).owner, ((ErrorInfo)first).formatMessage());
                } else {
                    EntryBuffer list = (EntryBuffer) second;
                    // When every entry is inactive, one fixed message is shown, and the break
                    // skips the scan below.
                    if (list.allInactive()) {
                        BaseMainActivity obj = (BaseMainActivity) ((CallbackHolder) target).owner;
                        ViewUtils.showMessage(obj, obj.getString(2131952620));
                        break;
                    }

                    // The scan stops at the first entry with priority 1: it shows a single dialog
                    // and returns. Later entries are not examined, and the summary below is
                    // skipped.
                    Iterator<?> iter = list.entries.iterator();
                    while (iter.hasNext()) {
                        MessageInfo elem = (MessageInfo) iter.next();
                        if (elem.priority == 1) {
                            boolean containResetApp = list.hasActiveName(((BaseMainActivity) ((CallbackHolder) target).owner).getString(2131952610));
                            boolean containBattery = list.hasActiveName(((BaseMainActivity) ((CallbackHolder) target).owner).getString(2131952615));
                            boolean containWhitelist = list.hasActiveName(((BaseMainActivity) ((CallbackHolder) target).owner).getString(2131952590));
                            // Three active-name checks decide the positive button text. If any of
                            // the three named entries is active, one label is used; if none is,
                            // another label is used.
                            boolean canShowDialog = containResetApp || containBattery || containWhitelist;

                            Context obj = (BaseMainActivity) ((CallbackHolder) target).owner;

                            DialogManager dialog = new DialogManager(obj);
                            String title = obj.getString(2131952601);

                            int negativeTextId = 2131952599;
                            int positiveTextId = canShowDialog ? 2131952598 : 2131952600;

                            String positiveText = obj.getString(positiveTextId);
                            String negativeText = obj.getString(negativeTextId);
                            String message = list.joinKindOne();
                            // The callback gets the three flags, so pressing a button can act on
                            // the battery, reset-app or whitelist entries that were found.
                            SettingsPermissionCallback callback = new SettingsPermissionCallback(this, containBattery, containResetApp, containWhitelist);
                            dialog.showYesNoDialog(title, message, callback, positiveText, negativeText);
                            return;
                        }
                    }

                    // Reached only when no entry has priority 1. The joinKindTwo text is shown as
                    // a plain message instead of a dialog.
                    BaseMainActivity obj = (BaseMainActivity) ((CallbackHolder) target).owner;
                    ViewUtils.showMessage(obj, list.joinKindTwo());
                }
                break;

            // Collect-module result. It is forwarded only when listener3 is set, and otherwise
            // dropped without a log.
            case 11:

                if (((CLModule) target).listener3 != null) {
                    ((CLModule) target).listener3.showTarget(
                            (RecordingStatus) first,
                            (ServerError) second);
                }
                break;
            // Like kind 11, but it passes a Bed in first to showChoice.
            case 12:

                if (((CLModule) target).listener3 != null) {
                    ((CLModule) target).listener3.showChoice(
                            (Bed) first,
                            (ServerError) second);
                }
                break;
            // SCM device event. The snapshot response in second supplies the patient and bed ids;
            // the fourth argument is passed as null.
            case 7:

                if (((SCMModule) target).listener4 != null) {
                    // The snapshot is read only after the listener check, so a missing listener
                    // never touches second.
                    var states = (DeviceEventByUniteSnapshotResponse) second;

                    ((FenneLiaView) ((SCMModule) target).listener4)
                            .onSCMPatientDeviceEvent((DeviceEvent) first, states.patientId, states.bedId, null);
                }
                break;
            // SCM search results. Here first is the ServerError and second the list, which is the
            // reverse of the order used by kind 1.
            case 8:

                if (((SCMModule) target).listener4 != null) {
                    ((FenneLiaView) ((SCMModule) target).listener4)
                            .showSearchResults((ServerError) first,
                                    (ArrayList) second);
                }
                break;
            // Keep-alive response. The module listener is cast to DGMService, and second is the
            // DeviceResponse whose deviceName holds the timestamp that was sent back.
            case 13: {
                Object listener = ((KeepAliveModule) target).listener;
                DeviceResponse response = (DeviceResponse) second;

                // The same response.deviceName string is parsed here, below, and again for the
                // latency. A value that does not parse becomes 0.
                long originalTimestamp;
                try {
                    originalTimestamp = Long.parseLong(response.deviceName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    originalTimestamp = 0L;
                }

                long checkedTimestamp;
                try {
                    checkedTimestamp = Long.parseLong(response.deviceName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    checkedTimestamp = 0L;
                }

                long latencyMs;
                // A latency is computed only from a positive parsed timestamp. For example, a
                // deviceName of 1000000 read at a current time of 1000250 gives 250 ms; an
                // unparsable value gives -1.
                if (checkedTimestamp > 0L) {
                    long now = System.currentTimeMillis();
                    long sentTimestamp = 0L;
                    try {
                        sentTimestamp = Long.parseLong(response.deviceName);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    latencyMs = now - sentTimestamp;
                } else {
                    latencyMs = -1L;
                }

                long serverTimestamp = response.timestamp;
                DGMService service = (DGMService) listener;
                // The logged original timestamp is divided by 1000, so a millisecond value shows
                // in seconds.
                Logger2.verbose("DGMService", String.format(Locale.getDefault(),
                        "onKeepAliveResponse: error=%s, orig_timestamp=%d, latencyMs=%d, server_ts=%d",
                        (ServerError) first, originalTimestamp / 1000L, latencyMs, serverTimestamp));

                // The limit comes from the LatencyLimitMs preference, with a default of 5000. A
                // latency of -1 is below any positive limit, so an unparsable timestamp counts as
                // within limit, while 6000 against the default does not.
                boolean withinLimit = latencyMs < ((SharedPreferences) AppPreferences.getInstance(service).holder).getInt("LatencyLimitMs", 5000);

                // The latency result is handed to ListenerCallTask on the main looper, whatever
                // thread this task ran on.
                new Handler(Looper.getMainLooper())
                        .post(new ListenerCallTask(service, withinLimit, latencyMs));

                // latencyWarningActive works as a latch. The poor-network notification is created
                // only on a change from within to outside the limit and cleared only on the change
                // back, so repeated slow replies do not re-create it.
                boolean warningActive = service.latencyWarningActive;
                if (warningActive && withinLimit) {
                    service.latencyWarningActive = false;
                    service.alarmNotifier.clearPoorNetworkNotification();
                } else if (!warningActive && !withinLimit) {
                    service.latencyWarningActive = true;
                    BaseNotificationHelper notifier = service.alarmNotifier;
                    notifier.createPoorNetworkNotification(notifier.getContext().getString(2131952371));
                }

                // The server timestamp from the response is passed on after the latency handling.
                service.onProgress(serverTimestamp);

                // restart the connection when bootstrap has not completed in time
                long currentTime = System.currentTimeMillis();
                // Every keep-alive response checks the bootstrap state again.
                boolean bootstrapped = service.bootstrapCompleted;
                Logger2.verbose("DGMService", String.format(Locale.getDefault(),
                        "checkBootstrapTimeout: ret=%s --- timeout=%d, current_time=%d",
                        bootstrapped, 20000, currentTime));
                // If bootstrap has not completed more than 20000 ms after getBootstrapStartedAt,
                // the service disconnects and schedules a reconnect. At 20001 ms the reconnect
                // happens; at exactly 20000 ms it does not.
                if (!bootstrapped && currentTime - service.getBootstrapStartedAt() > 20000L) {
                    service.disconnectFromDASServer();
                    service.scheduleReconnectDefault();
                }
                break;
            }
            case 14: {
                // Technical-alarm removal. first must be an AlarmListResponse even though it is
                // typed as ParsedMessage, and second is the error passed on at the end.
                var parsedMessage = (AlarmListResponse) ((ParsedMessage) first);
                Logger2.verbose("CommunicationModule", "RemoveTechnicalAlarmsRQ: " + parsedMessage);

                // Checked alarms are removed from activeAlarms by id, and each removal is sent to
                // the clinical log with false. An id that is not in the map is only logged as a
                // warning.
                if (parsedMessage.hasCheckedAlarms()) {
                    for (Alarm ala : parsedMessage.getCheckedAlarms()) {
                        if (((CommunicationModule) target).activeAlarms.containsKey(ala.id)) {
                            ((CommunicationModule) target).activeAlarms.remove(ala.id);

                            DGMClinicalLogHelper.getInstance((DGMService) ((CommunicationModule) target).serviceHolder.holder).sendTechnicalAlarm(ala.toString(), false);
                        } else {
                            Logger2.warn("CommunicationModule", String.format("RemoveTechnicalAlarmsRQ: WARN: trying to remove an alarm not found in map! %s %s", ala, ((CommunicationModule) target).activeAlarms));
                        }
                    }
                }

                if (parsedMessage.hasDisplayableAlarms()) {
                    String keyValue;
                    // For each displayable alarm, its local entry is removed. The union of beds
                    // still held by the remaining local alarms is then rebuilt.
                    for (Alarm ala : parsedMessage.getDisplayableAlarms()) {
                        Logger2.debug("CommunicationModule", String.format("RemoveTechnicalAlarmsRQ: DEBUG: current alarms in memory: %d", ((CommunicationModule) target).localAlarms.size()));

                        if (((CommunicationModule) target).localAlarms.containsKey(ala.id)) {
                            ((CommunicationModule) target).localAlarms.remove(ala.id);
                        } else {
                            ViewUtils.warnWithValue("RemoveTechnicalAlarmsRQ: WARN! Not in mmapFaultLocalEx: ", ala.id, "CommunicationModule");
                        }

                        Logger2.debug("CommunicationModule", String.format("RemoveTechnicalAlarmsRQ: DEBUG: current active local alarms: %d", ((CommunicationModule) target).localAlarms.size()));
                        ArrayList<String> Matched_beds = new ArrayList<String>();

                        // Beds are collected without duplicates. For example, remaining alarms
                        // with beds [A, B] and [B] give [A, B].
                        for (Map.Entry<?, Alarm> entry : ((CommunicationModule) target).localAlarms.entrySet()) {
                            Alarm ala_current = entry.getValue();
                            Logger2.debug("CommunicationModule", "RemoveTechnicalAlarmsRQ: DEBUG: current active local alarm: " + ala_current);

                            for (String bed : ala_current.beds) {
                                if (!Matched_beds.contains(bed)) {
                                    Matched_beds.add(bed);
                                }
                            }
                        }

                        Logger2.debug("CommunicationModule", String.format("RemoveTechnicalAlarmsRQ: DEBUG: beds with local alarm: %s", Matched_beds));

                        // The bed union is stored under key "0" in filteredIds, or filteredIds is
                        // emptied when no local alarm has a bed.
                        if( Matched_beds.isEmpty()) {
                            ((CommunicationModule) target).filteredIds.clear();
                        } else{
                            ((CommunicationModule) target).filteredIds.put("0",Matched_beds);
                        }

                        keyValue = "0";

                        Logger2.debug("CommunicationModule", String.format("RemoveTechnicalAlarmsRQ: DEBUG: mmapFaultLocal size: %d", ((CommunicationModule) target).filteredIds.size()));
                        List<String> objStoredBedIdList = new ArrayList<>();
                        // The list under "0" is read back. An empty result means no local alarm
                        // still covers a bed.
                        if (((CommunicationModule) target).filteredIds.size() > 0)
                        {
                            if(((CommunicationModule) target).filteredIds.containsKey(keyValue))
                            {
                                objStoredBedIdList = ((CommunicationModule) target).filteredIds.get(keyValue);
                            }
                        }
                        Logger2.debug("CommunicationModule", String.format("RemoveTechnicalAlarmsRQ: DEBUG: objStoredBedIdList: %s", objStoredBedIdList));
                        // Only when no bed remains is the "0" entry removed and this displayable
                        // alarm sent to the clinical log as cleared. While other local alarms
                        // still hold beds, nothing is logged for it.
                        if(objStoredBedIdList.isEmpty())
                        {
                            ((CommunicationModule) target).filteredIds.remove(keyValue);
                            DGMClinicalLogHelper.getInstance((DGMService) ((CommunicationModule) target).serviceHolder.holder).
                                    sendTechnicalAlarm(ala.toString(), false);
                        }
                    }
                }

                // Visible alarms are tracked in pendingIds, which maps the driver id as a String
                // to its list of beds.
                if (parsedMessage.hasVisibleAlarms()) {
                    List<String> objStoredBedIdList;

                    for (Alarm ala : parsedMessage.getVisibleAlarms()) {
                        objStoredBedIdList = new ArrayList<>();

                        if (((CommunicationModule) target).pendingIds.containsKey(String.valueOf(ala.driverId))) {
                            objStoredBedIdList = ((CommunicationModule) target).pendingIds.get(String.valueOf(ala.driverId));
                            // Each bed of the alarm is removed from its driver's list, and each
                            // removal logs the alarm. For example, driver 7 with [A, B] and an
                            // alarm on [A] leaves [B] and makes one log call.
                            for (String bed : ala.beds) {
                                if (objStoredBedIdList.contains(bed)) {
                                    objStoredBedIdList.remove(bed);
                                    // The driver entry is dropped once its last bed is removed, so
                                    // an empty list never stays in the map.
                                    if (objStoredBedIdList.isEmpty()) {
                                        ((CommunicationModule) target).pendingIds.remove(String.valueOf(ala.driverId));
                                    }
                                    DGMClinicalLogHelper.getInstance((DGMService) ((CommunicationModule) target).serviceHolder.holder).sendTechnicalAlarm(ala.toString(), false);
                                } else {
                                    Logger2.warn("CommunicationModule", String.format("RemoveTechnicalAlarmsRQ: WARN: trying to remove a bed not found in driver map! %s %s", bed, objStoredBedIdList));
                                }
                            }
                        } else {
                            Logger2.warn("CommunicationModule", String.format("RemoveTechnicalAlarmsRQ: WARN: trying to remove driver id not found in driver map! %s %s", ala.driverId, ((CommunicationModule) target).pendingIds));
                        }
                    }
                }

                Logger2.debug("CommunicationModule", String.format("RemoveTechnicalAlarmsRQ: mapTechnicalAlarms size: %d - %s", ((CommunicationModule) target).activeAlarms.size(), ((CommunicationModule) target).activeAlarms));
                Logger2.debug("CommunicationModule", String.format("RemoveTechnicalAlarmsRQ: mapFault_Local size: %d - %s", ((CommunicationModule) target).filteredIds.size(), ((CommunicationModule) target).filteredIds));
                Logger2.debug("CommunicationModule", String.format("RemoveTechnicalAlarmsRQ: mapFault_Driver size: %d - %s", ((CommunicationModule) target).pendingIds.size(), ((CommunicationModule) target).pendingIds));

                // Notification 11001 is cleared once no checked technical alarm remains active.
                if ( ((CommunicationModule) target).activeAlarms.isEmpty() ) {
                    ((DGMService) ((CommunicationModule) target).serviceHolder.holder).alarmNotifier.clearTechnicalAlarmNotification(11001);
                }

                // Notification 11002 is cleared when filteredIds has no beds under "0". Otherwise
                // it is rebuilt only when this message carried displayable alarms.
                if( ((CommunicationModule) target).filteredIds.isEmpty()
                || ((CommunicationModule) target).filteredIds.get("0").isEmpty() ) {
                    ((DGMService) ((CommunicationModule) target).serviceHolder.holder).alarmNotifier.clearTechnicalAlarmNotification(11002);
                } else if (parsedMessage.hasDisplayableAlarms()) {
                    // The title and message come from the module. An empty title skips the
                    // notification.
                    KeyValuePair alarmTitleAndMessage = ((CommunicationModule) target).buildLocalAlarmText();
                    if (!alarmTitleAndMessage.key.isEmpty()) {

                        // The icon resource depends on whether the device runs SDK level 26 or
                        // higher.
                        boolean addSpecialAction = FileUtils.isSdkAtLeast(((DGMService) ((CommunicationModule) target).serviceHolder.holder), 26);
                        int iconRes = addSpecialAction ? 2131231417 : 2131231415;

                        // The ongoing notification is posted only while technical-alarm
                        // notifications are not disabled in the app preferences.
                        if (!AppPreferences.getInstance(((DGMService) ((CommunicationModule) target).serviceHolder.holder).getApplicationContext()).isTechnicalAlarmNotificationsDisabled()) {
                            ((DGMService) ((CommunicationModule) target).serviceHolder.holder).alarmNotifier.createOngoingNotification(iconRes,
                                    11002, alarmTitleAndMessage.key, alarmTitleAndMessage.value);
                        }
                    }
                }

                if( ((CommunicationModule) target).pendingIds.isEmpty() ) {
                }

                // After all maps and notifications are updated, the alarm message and error are
                // passed on to notifyAlarm.
                CommunicationModule.notifyAlarm((CommunicationModule) target, parsedMessage, (ServerError)second);
                break;
            }

            // Configuration update. first is an AlarmInfo whose details carry the address in name,
            // the port in type, the URL in value and the style in enabled; second is the
            // DGMService, or null when no listener exists.
            case 15:
                if (second != null) {
                    // A forced Quareria style is written into the incoming details before
                    // comparing, so the style check below compares against true.
                    if ((QuareriaSettings.getInstance(((CommunicationModule) target).getContext()).isSettingsLocked())) {
                        ((AlarmInfo) first).details.enabled = true;
                    }

                    var service = (DGMService)second;

                    String url = QuareriaSettings.getInstance(service).serverUrl;
                    String address = QuareriaSettings.getInstance(service).serverIp;
                    int port = QuareriaSettings.getInstance(service).serverPort;

                    // changed starts as true. It stays true when both the stored URL and the
                    // stored address are empty, so an update is forced.
                    boolean changed = true;
                    var details = ((AlarmInfo) first).details;
                    // A stored URL is compared, ignoring case, with the incoming URL. Without a
                    // stored URL, a stored address is compared with the incoming name.
                    if (url == null || url.isEmpty()) {
                        if (address != null && !address.isEmpty()) {
                            changed = !address.equalsIgnoreCase(details.name);
                        }
                    } else {
                        changed = !url.equalsIgnoreCase(details.value);
                    }

                    // A different port marks the configuration as changed even when the URL or
                    // address matches. For example, the same address with the port changing from
                    // 4000 to 4001 counts as changed.
                    if (!changed && port != details.type) {
                        changed = true;
                    }

                    // mode is true when the stored standalone flag differs from the incoming style
                    // flag.
                    boolean mode = QuareriaSettings.getInstance(service).isStandalone() !=
                            details.enabled;

                    if (mode || changed) {
                        Logger2.info("DGMService", String.format("onConfigurationUpdate: updated address: %s, port: %d, url: %s, style: %s",
                                details.name,
                                details.type,
                                details.value,
                                details.enabled ? "Quareria" : "Unite"));

                        if (changed) {
                            // We need the client to disconnect from the server and reconnect again

                            QuareriaSettings.getInstance(service).applyServerUrl(details.value);

                            // without a url, build one from address and port
                            if (details.value == null || details.value.isEmpty()) {
                                // An empty incoming URL is replaced by one built from name and
                                // type. For example, name "host" with type 4000 gives
                                // "tcp:host:4000".
                                QuareriaSettings.getInstance(service.getApplicationContext()).applyServerUrl(String.format("tcp:%s:%d", details.name, details.type));
                            }

                            // clear the stored CP data
                            QuareriaSettings.getInstance(service.getApplicationContext()).setCpData("");
                        }
                        // The standalone flag is written only when it actually differs.
                        if (mode) {
                            QuareriaSettings.getInstance(service).setStandalone(details.enabled);
                        }

                        // Any change, to the server or to the mode, disconnects and schedules a
                        // reconnect so the new settings take effect.
                        service.disconnectFromDASServer();
                        service.scheduleReconnectDefault();
                    } else {
                        Logger2.info("DGMService", "onConfigurationUpdate: nothing to update!");
                    }
                } else {
                    Logger2.warn("CommunicationModule", "onCommandReceived::UpdateConfigurationRQ: no listener attached to the event");
                }
                break;
            // Sends an EnableDataset_RQ to the vital-signs manager. Nothing is sent when the
            // activity has no vsModule.
            case 17: {
                ModuleBase vsModule = ((VSActivity) target).vsModule;
                if( vsModule != null) {
                    DGMService service = (DGMService) vsModule.serviceHolder.holder;
                    // The setting in second supplies the dataset id, the enabled flag, the
                    // interval in minutes and the reminder; the patient id comes from the ItemSet
                    // in first.
                    ReminderSetting setting = (ReminderSetting)second;
                    service.sendMessage(String.format(
                                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                                            "<MobileMessage><SourceModule>VITALSIGNS</SourceModule><DestinationModule>VitalSignsManager</DestinationModule>" +
                                            "<Command>EnableDataset_RQ</Command><Body>" +
                                            "<EnableDataset><sd_ID>%s</sd_ID><PatientID>%s</PatientID>" +
                                            "<Enabled>%s</Enabled><Interval>%d</Interval><Reminder>%s</Reminder></EnableDataset>" +
                                            "</Body></MobileMessage>",
                            setting.id,
                            ((ItemSet)first).item.patient.id,
                            setting.enabled,
                            setting.getIntervalMinutes(),
                                    setting.reminder
                                    ));
                }
                break;
            }
            // Dataset-added result, built by the three-argument VSModule constructor with the
            // error in first and the text in second. It is forwarded only while the module has an
            // activity.
            case 18:
                if (((VSModule) target).activity != null) {
                    ((VSModule) target).activity.onVSDatasetAdded((String)second, (ServerError)first);
                }
                break;
            // History result, forwarded only while an activity is attached. first holds the
            // Intervals and second the error.
            case 19:
                if( ((VSModule) target).activity != null ) {
                    ((VSModule) target).activity.onVSHistory((Intervals)first, (ServerError)second);
                }
                break;
            // Actual dataset details, forwarded in the same way with the ItemGroup in first.
            case 20:
                if( ((VSModule) target).activity != null ) {
                    ((VSModule) target).activity.onVSActualDatasetDetails((ItemGroup)first, (ServerError)second);
                }
                break;
            case 10:
                // test a connection: send a keepalive and check the reply
                ConnectionDesc desc = ConnectionDesc.parseUrl((String)second);
                ErrorInfo result;
                if (desc == null) {
                    result = new ErrorInfo("Invalid connection info", -1);
                } else {
                    Logger2.debug("c", "test_simulate_app_test_connection: " + ConnectionDesc.describe(desc));
                    AtomicReference<String> response = new AtomicReference<>();
                    // The result starts with an empty description, and each failure below
                    // overwrites it. It becomes null only on the full success path.
                    result = new ErrorInfo("", -1);
                    Object lock = new Object();
                    // A temporary ConnectionManager is built with the Context in first and the
                    // service's global socket-encryption flag.
                    ConnectionManager tmp = new ConnectionManager(null, ((Context)first), DGMService.socketEncryptionEnabled);

                    // The listener is a Bed of kind 5 that holds the response holder, the lock and
                    // the result this branch then reads and waits on.
                    Bed tmpOp = new Bed(5);
                    tmpOp.first = response;
                    tmpOp.second = lock;
                    tmpOp.third = result;

                    tmp.setListener(tmpOp);
                    tmp.createSingleClient(desc);

                    // Blocks up to 5000 ms on the lock for the connection, so this branch must not
                    // run on the main thread.
                    MiscHelpers.waitOn(lock, 5000L);

                    // When the pool is still not connected after the wait, the client is destroyed
                    // and the empty-description result is reported.
                    if (tmp.isPoolConnected()) {
                        // A keep-alive request is sent. A second wait of up to 5000 ms covers the
                        // reply.
                        String req = new DomainMessage(2).toXml();
                        tmp.sendMessage(req);

                        MiscHelpers.waitOn(lock, 5000L);

                        // The reply is checked in order: present, then a KeepAlive_RS command,
                        // then an OK status. The first failing check sets its description and
                        // tears the client down.
                        if (response.get() == null) {
                            result.desc = "Connected, but no data received from the server";
                            tmp.destroySingleClient();
                        } else if (!response.get().contains("<Command>KeepAlive_RS</Command>")) {
                            result.desc = "Connected, but invalid data received from the server";
                            tmp.destroySingleClient();
                        } else if (!response.get().contains("<Status>OK</Status>")) {
                            result.desc = "Connected, but no status OK received from the server";
                            tmp.destroySingleClient();
                        } else {
                            String timestamp = response.get();
                            // The non-greedy pattern takes the first Timestamp element. A missing
                            // tag leaves null, which fails parsing and becomes 0.
                            Pattern pattern = Pattern.compile("<Timestamp>(.*?)</Timestamp>");
                            Matcher matcher = pattern.matcher(timestamp);

                            if (matcher.find()) {
                                timestamp = matcher.group(1);
                            } else {
                                Logger2.warn("a",
                                        String.format("get_timestamp: WARN: not matched! tag name=[%s], xml=[%s]", "Timestamp", timestamp));
                                timestamp = null;
                            }

                            long originalTimestamp;
                            try {
                                originalTimestamp = Long.parseLong(timestamp);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                originalTimestamp = 0;
                            }
                            // The value checked is the parsed server timestamp itself, and any
                            // value up to 0 counts as invalid.
                            long roundTripTime = originalTimestamp;

                            Logger2.info("c", "roundTripTime: " + roundTripTime);

                            if (roundTripTime <= 0) {
                                result.desc = "Connected, but invalid roundTripTime received from the server";
                                tmp.destroySingleClient();
                            } else {
                                // Every pool entry's connection thread is reset to stop the
                                // clients before the disconnect check.
                                boolean hasPool = tmp.pool != null;
                                ViewUtils.verboseWithFlag("stopClientThreadAsync: has connectionPool? ", "c", hasPool);

                                if (hasPool) {
                                    ArrayList<?> clients = tmp.pool.connections;
                                    Logger2.verbose("d", String.format(Locale.getDefault(),
                                            "stopClientsAsync: stoppedByUser: %s, pool size: %d", Boolean.TRUE, clients.size()));
                                    for (int index = 0; index < clients.size(); index++) {
                                        PoolEntry entry = (PoolEntry) clients.get(index);
                                        if (entry != null) {
                                            MotionUtils thread = entry.connection;
                                            if (thread != null) {
                                                thread.reset();
                                            }
                                        }
                                    }
                                }

                                // After 250 ms the pool is expected to be disconnected. If it is
                                // still connected, the result reports an invalid status.
                                MiscHelpers.waitOn(lock, 250L);

                                if (tmp.isPoolConnected()) {
                                    result.desc = "Invalid connection status";
                                    tmp.destroySingleClient();
                                } else {
                                    tmp.destroySingleClient();

                                    MiscHelpers.waitOn(lock, 250L);

                                    // After destroying the client and waiting another 250 ms, the
                                    // result is set to null when no connections remain. Null is
                                    // the success signal for the receiver.
                                    result = tmp.hasConnections() ? result : null;
                                }
                            }
                        }
                    } else {
                        tmp.destroySingleClient();
                    }
                }

                // The outcome goes to the main looper as a DispatchRunnable of kind 20, which gets
                // this task and the result.
                new Handler(Looper.getMainLooper())
                        .post(new DispatchRunnable(20, this, result));

                break;

            // Login logo. The bitmap in first is shown only when it is non-null and second is
            // null; otherwise a fallback image resource is used.
            case 5:

                if (first == null || second != null) {
                    Logger2.warn("LoginActivity", "onSOResourceBitmapAvailable: bitmap is null");

                    // Both paths skip the update when the logo view is null.
                    if (((LoginActivityBase) target).logoView != null) {
                        ((LoginActivityBase) target).logoView.setImageResource(2131231280);
                    }
                } else if (((LoginActivityBase) target).logoView != null) {
                    ((LoginActivityBase) target).logoView.setImageBitmap((Bitmap)first);
                }

                break;
            case 6:

                // Device details go to every non-null, visible fragment of the SCM activity. Each
                // such fragment must be a BaseSCMFragment.
                List<Fragment> fragments = ((SCMActivity) target).getFragments2();
                for (Fragment f : fragments) {
                    if (f != null && f.isVisible()) {
                        ((BaseSCMFragment) f).showDeviceDetails((AlarmEvent)first, (ErrorInfo)second);
                    }
                }

                break;
            case 9:
                // Identity result. The ParsedMessage in second is converted by IDModule.toResult
                // and passed with the BedCounter in first, but only while an activity is attached.
                var activity = ((IDModule) target).activity;
                if (activity != null) {
                    activity.onAssignedDevicesByIDReceived(
                            ((BedCounter)first),IDModule.toResult(((ParsedMessage)second)));
                }
                break;
            default:
                // Every kind without its own case lands here, so target must be a DGMService whose
                // activity, when set, is a UserSessionListener.
                var serv = (DGMService)target;
                if (serv.activity != null) {
                    ((UserSessionListener)serv.activity)
                            .onUserBadgeSet((UserRef)first, (ServerError)second);
                }
                break;

        }
    }

    /**
     * Builds a connection-test task: first is the Context, second is the connection string, and
     * target is the ConfirmCallback that comes back through DispatchRunnable.
     */
    public DispatchTask(Context context, String connectionInfo, ConfirmCallback callback) {
        this.kind = 10;
        this.first = context;
        this.second = connectionInfo;
        this.target = callback;
    }

    /**
     * Builds a kind-18 task. The error is stored in first and the text in second, which is the
     * order that branch reads them.
     */
    public DispatchTask(VSModule module, String text, ServerError error) {
        this.kind = 18;
        this.target = module;
        this.second = text;
        this.first = error;
    }
}
