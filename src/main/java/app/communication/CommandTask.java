/*
 * Runs one incoming command for the communication module, choosing the work by kind. Any nonzero
 * kind treats the event as a technical-alarm request. It records checked alarms in activeAlarms,
 * displayable alarms in localAlarms with their beds under key "0" of filteredIds, and visible
 * alarms' beds under their driver id in pendingIds. It then sends clinical-log entries, posts
 * ongoing notifications unless the preference disables them, and passes the request to
 * CommunicationModule.notifyAlarm. Kind 0 treats the event as an AlarmRequest: it queues its alarm
 * in the sound player's priority queue, posts one status notification summarising the whole queue
 * and acknowledges it to the listener and to each CommunicationListener subscriber.
 */
package app.communication;

import app.collections.ViewUtils;

import app.modules2.KeyValuePair;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper;
import com.dorsaza.app.digistatmobile.modules.communication.CommunicationModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import app.alarm.Alarm;
import app.alarm.AlarmDetails;
import app.alarm.AlarmPriority;

import alarm.AddTechnicalAlarmsRequest;
import alarm.AlarmRequest;

import app.archive.Logger2;
import app.error.ServerError;
import app.prefs.AppPreferences;
import app.ui.util2.FileUtils;

import xml.ParsedMessage;
import communication.CommunicationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Handles a communication request (kind 0) or a technical alarms request
 * (any other kind) received by the communication module.
 */
public final class CommandTask implements Runnable {

    /**
     * Selects the branch in run: 0 handles a communication request, every other value handles
     * technical alarms.
     */
    public final int kind;
    public final CommunicationModule module;
    public final ParsedMessage event;
    /**
     * Never inspected here; it is only forwarded to notifyAlarm and to each sendCommunicationAck
     * call.
     */
    public final ServerError callback;
    /**
     * Only the kind-0 branch calls it, after casting it to DGMService, so a non-null listener must
     * be a DGMService; the other branch only logs it.
     */
    public final CommunicationListener listener;

    /**
     * Stores the arguments as given without checks; run dereferences module and event directly, so
     * both must be non-null by the time the task runs.
     */
    public CommandTask(CommunicationModule callee, ParsedMessage what, CommunicationListener who, ServerError r, int kind) {
        super();
        this.kind = kind;
        this.module = callee;
        this.event = what;
        this.listener = who;
        this.callback = r;
    }

    @Override
    public void run() {
        // The default label comes first, but Java still matches case 0 for kind 0, and each branch
        // ends in break, so neither falls through into the other.
        switch (kind) {
            default:

                // The cast fails with ClassCastException unless callers pair a nonzero kind with
                // an AddTechnicalAlarmsRequest.
                AddTechnicalAlarmsRequest arsp = (AddTechnicalAlarmsRequest) event;

                Logger2.verbose("CommunicationModule", "AddTechnicalAlarmsRQ: " + arsp);

                // Checked alarms are keyed by id, and a repeated id replaces the stored alarm; a
                // clinical-log entry goes out for every checked alarm, repeats included.
                if (arsp.hasCheckedAlarms()) {
                    for (Alarm k : arsp.getCheckedAlarms()) {
                        if (!module.activeAlarms.containsKey(k.id)){
                            module.activeAlarms.put(k.id, k);
                        } else {
                            module.activeAlarms.put(k.id, k);
                        }

                        DGMClinicalLogHelper.getInstance((DGMService)module.serviceHolder.holder).sendTechnicalAlarm(k.toString(), true);
                    }
                }

                // technical_local
                if (arsp.hasDisplayableAlarms()) {
                    for (Alarm k : arsp.getDisplayableAlarms()) {
                        // Unlike activeAlarms, a repeated id keeps the alarm stored first and only
                        // logs a warning, yet its beds are still merged below.
                        if (!module.localAlarms.containsKey(k.id)){
                            module.localAlarms.put(k.id, k);
                        } else {
                            ViewUtils.warn("AddTechnicalAlarmsRQ: WARN! Already in mmapFaultLocalEx: ", k.id, "CommunicationModule");
                        }

                        // Starts from the list already stored under "0" when there is one, so beds
                        // accumulate across requests and alarms; otherwise a fresh list is used
                        // and stored afterwards.
                        List<String> pBeds = new ArrayList<>();
                        if (module.filteredIds.size() > 0) {
                            if (module.filteredIds.containsKey("0"))
                                pBeds = module.filteredIds.get("0");
                        }

                        // A clinical-log entry goes out once per newly added bed: an alarm naming
                        // beds A and B, with A already listed, adds B and sends one entry.
                        for (String bd : k.beds) {
                            if (!pBeds.contains(bd)) {
                                pBeds.add(bd);

                                DGMClinicalLogHelper.getInstance((DGMService)module.serviceHolder.holder).sendTechnicalAlarm(k.toString(), true);
                            } else {
                                ViewUtils.trace("AddTechnicalAlarmsRQ: DEBUG: bed already in mmapFault_Local list! ", bd, "CommunicationModule");
                            }
                        } // for
                        // Needed for a freshly created list; an existing list is the same object
                        // and is simply stored again.
                        module.filteredIds.put("0", pBeds);
                    } // for
                }

                // technical_driver
                if (arsp.hasVisibleAlarms()) {
                    for (Alarm k : arsp.getVisibleAlarms()) {
                        // Same merge as above but per driver, keyed by the driver id as text, so
                        // driver 7 uses key "7".
                        List<String> pBeds = new ArrayList<>();
                        if (module.pendingIds.size() > 0) {
                            if (module.pendingIds.containsKey(String.valueOf(k.driverId)))
                                pBeds = module.pendingIds.get(String.valueOf(k.driverId));
                        }

                        for (String bd : k.beds) {
                            if (!pBeds.contains(bd)) {
                                pBeds.add(bd);

                                DGMClinicalLogHelper.getInstance((DGMService)module.serviceHolder.holder).sendTechnicalAlarm(k.toString(), true);
                            } else {
                                ViewUtils.trace("AddTechnicalAlarmsRQ: DEBUG: bed already in mmapFault_Driver list! ", bd, "CommunicationModule");
                            }
                        } // for

                        module.pendingIds.put(String.valueOf(k.driverId), pBeds);
                    } // for
                }

                // Runs whether or not hasCheckedAlarms was true, so getCheckedAlarms must return
                // something iterable even when there are no checked alarms.
                for (Alarm a : arsp.getCheckedAlarms()) {
                      // Android O is API level 26; older levels get the separate lower-API
                      // drawable.
                      int iIcon = FileUtils.isSdkAtLeast((DGMService)module.serviceHolder.holder, android.os.Build.VERSION_CODES.O)
                            ? R.drawable.alarm_fault
                            : R.drawable.alarm_fault_lowerapi;

                      // Every checked alarm posts with the same id 11001, and the preference is
                      // read again for each one.
                      if (!AppPreferences.getInstance(((DGMService) module.serviceHolder.holder).getApplicationContext()).isTechnicalAlarmNotificationsDisabled()) {
                          ((DGMService) module.serviceHolder.holder).alarmNotifier.createOngoingNotification(iIcon, 11001, a.title, a.resolveDisplayText());
                      }
                }

                // The key serves as the notification title and the value as its text; an empty key
                // posts nothing.
                KeyValuePair alarmPair = module.buildLocalAlarmText();
                if (!alarmPair.key.isEmpty()) {
                    // fault_application
                    int iIcon = FileUtils.isSdkAtLeast((DGMService)module.serviceHolder.holder, Build.VERSION_CODES.O)
                          ? R.drawable.alarm_fault
                          : R.drawable.alarm_fault_lowerapi;
                    if (!AppPreferences.getInstance(((DGMService) module.serviceHolder.holder).getApplicationContext()).isTechnicalAlarmNotificationsDisabled()) {
                      ((DGMService) module.serviceHolder.holder).alarmNotifier.createOngoingNotification(iIcon, 11002, alarmPair.key, alarmPair.value);
                    }
                } // if

                // These dumps run after all three maps have been updated, so they show the state
                // that includes this request.
                Logger2.debug("CommunicationModule", String.format("AddTechnicalAlarmsRQ: mapTechnicalAlarms size: %d - %s", module.activeAlarms.size(), module.activeAlarms));
                Logger2.debug("CommunicationModule", String.format("AddTechnicalAlarmsRQ: mapFault_Local size: %d - %s", module.filteredIds.size(), module.filteredIds));
                Logger2.debug("CommunicationModule", String.format("AddTechnicalAlarmsRQ: mapFault_Driver size: %d - %s", module.pendingIds.size(), module.pendingIds));

                Logger2.verbose("CommunicationModule", String.format("AddTechnicalAlarmsRQ: event listener: %s", listener));
                Logger2.verbose("CommunicationModule", String.format("AddTechnicalAlarmsRQ: event subscribers: %s", module.alarmSubscribers));

                // Runs after every map update and notification, so anything it reads from module
                // already reflects this request.
                CommunicationModule.notifyAlarm(module, arsp, callback);

                break;

            case 0:

                Logger2.verbose("CommunicationModule", "onCommandReceived::CommunicationRQ: run()");

                // The cast requires kind 0 to be paired with an AlarmRequest.
                AlarmRequest response = (AlarmRequest) event;

                AlarmDetails communication = response.alarm;

                ((PriorityQueue<AlarmDetails>) module.soundPlayer.helper).add(communication);

                // soundPlayer.helper must hold a PriorityQueue of AlarmDetails; count includes the
                // alarm just added.
                PriorityQueue<AlarmDetails> pending = (PriorityQueue<AlarmDetails>) module.soundPlayer.helper;
                int count = pending.size();

                // a single pending communication shows its own title, several show a generic one
                String title;
                if (count == 0) {
                    title = "";
                } else if (count == 1) {
                    // peek returns the head by the queue's ordering, which with one entry is that
                    // entry.
                    title = pending.peek().title;
                } else {
                    try {
                        // A failed resource lookup leaves an empty title rather than ending the
                        // task before the notification and acknowledgements.
                        title = module.soundPlayer.getContext().getString(2131951907);
                    } catch (Exception e) {
                        title = "";
                    }
                }

                String text;
                if (count == 0) {
                    text = "";
                } else if (count == 1) {
                    text = pending.peek().sound;
                } else {
                    text = "";
                    // PriorityQueue iteration order is not priority order; with an entry titled
                    // "ICU" and sound "Call" plus an untitled one with sound "Ping", text is "ICU:
                    // Call", a separator, "Ping", a separator, in whatever order the iterator
                    // yields them.
                    for (AlarmDetails c : pending) {
                        if (c.title != null && !c.title.isEmpty()) {
                            text = text + c.title + ": ";
                        }
                        text = text + c.sound + System.getProperty("line.separator");
                    }
                }

                // Several pending entries use the same resource string as the title; if the lookup
                // fails the icon stays empty.
                String icon = "";
                if (count != 0) {
                    if (count == 1) {
                        icon = pending.peek().icon;
                    } else {
                        try {
                            icon = module.soundPlayer.getContext().getString(2131951907);
                        } catch (Exception e) {
                        }
                    }
                }

                // highest priority among the pending communications; level 3 is the top one
                AlarmPriority priority = AlarmPriority.DEFAULT;
                // Keeps the entry with the highest level, starting from DEFAULT; if DEFAULT is
                // below them, levels 2 then 3 end at 3 and the loop stops without reading further.
                for (AlarmDetails c : pending) {
                    AlarmPriority p = c.priority;
                    if (p.level <= priority.level) {
                        continue;
                    }
                    priority = p;
                    if (p.level == 3) {
                        break;
                    }
                }

                Context context = module.soundPlayer.getContext();
                Intent intent = new Intent();
                // Limiting the intent to this app's package keeps the broadcast inside the app
                // when the notification is tapped.
                intent.setPackage(context.getPackageName());
                intent.setAction("DGM_COMMUNICATION_NOTIF_TAG");

                // From API level 31 Android requires a PendingIntent to state its mutability, so
                // FLAG_MUTABLE is given there and no flags before.
                module.notificationHelper.createStatusNotification(
                        title,
                        text,
                        icon,
                        priority,
                        Build.VERSION.SDK_INT >= 31
                                ? PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE)
                                : PendingIntent.getBroadcast(context, 0, intent, 0));

                // Acknowledges only the new communication, not the whole queue.
                if (listener != null) {
                    ((DGMService)listener).sendCommunicationAck(communication, callback);
                } else {
                    Logger2.warn("CommunicationModule", "onCommandReceived::CommunicationRQ: no listener attached to the event");
                }

                ArrayList<?> subscribers = module.subscriptions;

                Logger2.verbose("CommunicationModule", String.format("notifyCommunication: what=%s, subscribers=%s", communication, subscribers));

                // Each CommunicationListener subscriber is cast to DGMService, so it must be one;
                // a listener that is also subscribed receives two acknowledgements.
                for (Object s : subscribers) {
                    // Subscribers that are not a CommunicationListener are skipped.
                    if (s instanceof CommunicationListener) {
                        CommunicationListener h = (CommunicationListener) s;
                        ((DGMService)h).sendCommunicationAck(communication, callback);
                    }
                }

                break;
        } // switch
    } // run()
} // class CommandTask
