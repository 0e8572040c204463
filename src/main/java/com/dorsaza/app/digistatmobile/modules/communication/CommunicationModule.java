/*
 * Holds the alarm state of the communication module and routes incoming alarm messages. receive
 * checks the parsed message class and posts a matching task to the main thread; for AlarmInfo it
 * first sends an acknowledgement to the server. notifyAlarm fans alarm lists out to the subscribed
 * handlers. Four string-keyed maps hold active, local, filtered and pending alarm data, which the
 * helpers merge to decide bed visibility and to build notification text. setServiceHolder must run
 * before reset or onBootstrapCompleted, since it creates the sound player and swipe receiver those
 * methods dereference.
 */
package com.dorsaza.app.digistatmobile.modules.communication;

import app.sound.SoundPlayer;

import app.collections.KindComparator;
import app.collections.ViewUtils;

import app.vitalsigns.dataset.DispatchTask;

import app.modules.ModuleManager;

import app.archive.Logger2;

import app.modules2.ModuleBase;
import app.modules2.KeyValuePair;

import app.notification4.BaseNotificationHelper;

import app.clicks.DispatchingCallback;

import app.alarm.Alarm;

import app.error.ServerError;
import app.error.ErrorInfo;

import app.communication.CommandTask;
import app.communication.QueryResponseTask;
import communication.CommunicationListener;
import app.communication.RequestHandler;

import xml.ParsedMessage;
import xml.CommandResponse;

import alarm.AlarmList;
import alarm.AlarmRequest;
import alarm.AddTechnicalAlarmsRequest;
import alarm.AlarmText;
import alarm.AlarmLabel;
import alarm.AlarmListResponse;
import alarm.AlarmInfo;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.notification.swipe.DGMNotificationSwipeReceiver;
import com.dorsaza.app.digistatmobile.service.DGMService;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * The communication module handles the alarms and messages.
 */
public class CommunicationModule extends ModuleBase {

    //------------------------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------------------------
    public static final int DEFAULT_FLAGS = 0x00;

    //------------------------------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------------------------------

    public BaseNotificationHelper notificationHelper;
    /**
     * Created in setServiceHolder, where its helper is replaced by a priority queue. reset uses
     * the size of that queue to decide whether to clear the communication notification.
     */
    public SoundPlayer soundPlayer;
    public DGMNotificationSwipeReceiver swipeReceiver;

    /**
     * Passed to the swipe receiver when it is created, and set on it again before tracking starts
     * in onBootstrapCompleted.
     */
    public final DispatchingCallback swipeListener = new DispatchingCallback(26, this);

    /**
     * Handlers called by notifyAlarm; subscribeToAlarmEvents keeps each handler at most once.
     */
    public final ArrayList<RequestHandler> alarmSubscribers = new ArrayList<>();

    // Alarm helper
    public final HashMap<String, Alarm> activeAlarms = new HashMap<>();
    /**
     * Bed id lists grouped under string keys. Any entry here makes shouldShow decide by bed id
     * alone.
     */
    public final HashMap<String, List<String>> filteredIds = new HashMap<>();
    /**
     * Read by localAlarmList and buildLocalAlarmText; in this file it is only ever emptied, at the
     * end of reset.
     */
    public final HashMap<String, Alarm> localAlarms = new HashMap<>();
    /**
     * Bed id lists merged by collectPendingIds; reset clears them without touching any
     * notification.
     */
    public final HashMap<String, List<String>> pendingIds = new HashMap<>();

    //------------------------------------------------------------------------------------------
    // Member functions - reset
    //------------------------------------------------------------------------------------------

    @Override
    public final void reset() {
        // Each notification is cleared before its map, and only when that map is non-empty, so a
        // reset with no alarms sends no clear calls for them.
        super.reset();

        // remove all notifications
        if ( activeAlarms.size() > 0 ) {
            ((DGMService) serviceHolder.holder).alarmNotifier.clearTechnicalAlarmNotification(11001);
        }
        activeAlarms.clear();
        if ( filteredIds.size() > 0 ) {
            ((DGMService) serviceHolder.holder).alarmNotifier.clearTechnicalAlarmNotification(11002);
        }
        filteredIds.clear();
        pendingIds.clear();
        // helper holds the queue set in setServiceHolder. When the queue is non-empty, the
        // communication notification is cleared and the queue emptied.
        if (((PriorityQueue) soundPlayer.helper).size() != 0) {
            ((DGMService) serviceHolder.holder).alarmNotifier.clearCommunicationNotification();
            ((PriorityQueue) soundPlayer.helper).clear();
        }

        // clear the generic alarm event subscriber
        subscriptions.clear();
        // Both the base subscriptions and the alarm handlers are dropped, so observers must
        // subscribe again after a reset.
        alarmSubscribers.clear();

        // A failure to stop tracking is logged and does not stop the rest of the reset.
        try {
            swipeReceiver.stopTracking();
        } catch ( Exception exc ) {
            ViewUtils.logWithPrefix("resetModule: WARN: ", exc.getMessage(), "CommunicationModule");
        }

        // The maps are emptied again after the receiver is stopped; localAlarms is cleared only at
        // this point.
        activeAlarms.clear();
        localAlarms.clear();
        filteredIds.clear();
        pendingIds.clear();
    }

    //------------------------------------------------------------------------------------------
    // Member functions - service handling
    //------------------------------------------------------------------------------------------

    @Override
    public final void setServiceHolder(ModuleManager serviceHolder) {
        // Sets up the helpers that later methods dereference: the sound player with its queue, the
        // shared alarm notifier and the swipe receiver.
        this.serviceHolder = serviceHolder;

        // create the notifier objects
        soundPlayer = new SoundPlayer(((DGMService) serviceHolder.holder).getApplicationContext(), DEFAULT_FLAGS);
        // Initial capacity 1 only sizes the queue at first; it grows as items are added, and items
        // are ordered by the KindComparator.
        soundPlayer.helper = new PriorityQueue<>(1, new KindComparator(18));
        notificationHelper = ((DGMService) serviceHolder.holder).alarmNotifier;

        // create the receiver
        swipeReceiver = new DGMNotificationSwipeReceiver(((DGMService) serviceHolder.holder).getApplicationContext(), "DGM_COMMUNICATION_NOTIF_TAG", swipeListener);
    }

    @Override
    public final void onServiceUnbound(DGMService service) {
        // The given service becomes the listener that receive hands to its tasks.
        this.listener = service;
    }

    //------------------------------------------------------------------------------------------
    // Member functions - impl
    //------------------------------------------------------------------------------------------

    @Override
    public final void onBootstrapCompleted(ErrorInfo _ignored) {
        // The base bootstrap runs first. The receiver then gets the current application context
        // and the swipe listener before tracking starts.
        super.onBootstrapCompleted(_ignored);

        // bind the broadcast receiver to the listener
        try {
            // initialize the swipe listener
            swipeReceiver.context = ((DGMService) serviceHolder.holder).getApplicationContext();
            swipeReceiver.listener = swipeListener;
            // If tracking cannot start, this is only logged at info level and bootstrap still
            // completes.
            swipeReceiver.startTracking();
        } catch ( Exception exc ) {
            Logger2.info("CommunicationModule", "Cannot register swipe receiver");
        }
    }

    @Override
    public final boolean receive(ParsedMessage message) {

        // The message types below are checked in order; each handled type posts one task to the
        // main looper and returns true.
        Logger2.verbose("CommunicationModule", String.format("onCommandReceived: %s", message));

        CommunicationListener info = null;
        // info stays null unless the listener implements CommunicationListener, and that null is
        // then passed on to the tasks.
        if ( listener instanceof CommunicationListener ) {
            info = (CommunicationListener) listener;
        }

        // check call
        if ( message instanceof AlarmRequest ) {
            AlarmRequest cast = (AlarmRequest) message;
            // toServerError gives null for a successful response, so the task gets an error only
            // when the server reported one.
            ServerError error = toServerError(cast);
            new Handler(Looper.getMainLooper()).post(
                    new CommandTask(this, cast, info, error, 0));
            return true;
        }

        if ( message instanceof AddTechnicalAlarmsRequest ) {
            AddTechnicalAlarmsRequest cast = (AddTechnicalAlarmsRequest) message;
            ServerError error = toServerError(cast);
            new Handler(Looper.getMainLooper()).post(
                    new CommandTask(this, cast, info, error, 1));
            return true;
        }

        // AlarmListResponse is dispatched with the error, whereas AlarmInfo below passes the
        // listener in that position.
        if ( message instanceof AlarmListResponse ) {
            AlarmListResponse cast = (AlarmListResponse) message;
            ServerError error = toServerError(cast);
            new Handler(Looper.getMainLooper()).post(
                    new DispatchTask(this, cast, 14, error)
            );
            return true;
        }

        if ( message instanceof AlarmInfo ) {
            AlarmInfo cast = (AlarmInfo) message;
            // respond to server
            String ID = cast.details.label;
            // The acknowledgement carries the alarm label in a CDATA ID element and a timestamp in
            // whole seconds, so 98765432100 ms becomes 98765432. It is sent before the alarm is
            // posted on to the listener.
            String notification = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<MobileMessage>" +
                    "<SourceModule>Communication</SourceModule>" +
                    "<DestinationModule>ConfigManager</DestinationModule>" +
                    "<Command>UpdateConfiguration_RS</Command>" +
                    "<Status>OK</Status>" +
                    "<UTCTimestamp>" + String.valueOf(System.currentTimeMillis()/1000)+ "</UTCTimestamp>" +
                    "<Body>" +
                    "<ID><![CDATA[" + ID + "]]></ID>" +
                    "</Body>" +
                    "</MobileMessage>";
            ((DGMService) serviceHolder.holder).sendMessage(notification);
            // forwards to listener
            new Handler(Looper.getMainLooper()).post(
                    new DispatchTask(this, message, 15, info)
            );
            return true;
        }

        // AlarmText and AlarmLabel go to QueryResponseTask with no error check; only the last
        // argument, 0 or 1, differs between them.
        if ( message instanceof AlarmText ) {
            new Handler(Looper.getMainLooper()).post(
                new QueryResponseTask(message, info, 0)
            );
            return true;
        }

        if ( message instanceof AlarmLabel ) {
            new Handler(Looper.getMainLooper()).post(
                    new QueryResponseTask(message, info, 1)
            );
            return true;
        }

        // Any other message type is left unhandled and reported as false.
        return false;
    }

    //------------------------------------------------------------------------------------------
    // Helpers
    //------------------------------------------------------------------------------------------

    public final boolean shouldShow(String bedId) {

        // Without bed filters, the bed is hidden when any active alarm has hideBeds set. With
        // filters, the filter alone decides: if filteredIds holds B1 and an active alarm hides
        // beds, shouldShow("B2") is true and shouldShow("B1") is false.
        boolean result = true;
        if ( activeAlarms.size() > 0 ) {
            // check local alarm
            for (Map.Entry<String, Alarm> entry : activeAlarms.entrySet()) {
                Alarm info = entry.getValue();
                if (info.hideBeds) {
                    result = false;
                    break;
                }
            }
        }
        // check for bed: when beds are filtered, only the filter decides
        if ( filteredIds.size() > 0 ) {
            List<String> ids = collectFilteredIds();
            return !ids.contains(bedId);
        }

        return result;
    }

    public final ArrayList<String> collectPendingIds() {
        ArrayList<String> ret = new ArrayList<>();
        // Merges every pending list into one list without duplicates. The order follows HashMap
        // iteration, which is unspecified, and the contains check makes the cost grow with the
        // square of the id count.
        for (Map.Entry<String, List<String>> entry : pendingIds.entrySet()) {
            List<String> list = entry.getValue();
            for ( String id : list ) {
                if ( !ret.contains(id) ) ret.add(id);
            }
        }
        return ret;
    }

    /**
     * The same merge as collectPendingIds, applied to the filtered bed ids.
     */
    public final ArrayList<String> collectFilteredIds() {
        ArrayList<String> ret = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : filteredIds.entrySet()) {
            List<String> list = entry.getValue();
            for ( String id : list ) {
                if ( !ret.contains(id) ) ret.add(id);
            }
        }
        return ret;
    }

    public final ArrayList<String> collectAllIds() {
        // Filtered ids come first, then any pending ids not already present; for example, filtered
        // A, B and pending B, C give A, B, C.
        ArrayList<String> ret = collectFilteredIds();
        for ( String id : collectPendingIds() ) {
            if ( !ret.contains(id) ) {
                ret.add(id);
            }
        }
        return ret;
    }

    public final ArrayList<Alarm> localAlarmList() {
        ArrayList<Alarm> ret = new ArrayList<>();
        // Copies the local alarms into a new list, in unspecified HashMap order, and logs each one
        // at debug level.
        for (Map.Entry<String, Alarm> entry : localAlarms.entrySet()) {
            Alarm info = entry.getValue();
            Logger2.debug("CommunicationModule", "getLocalAlarms: " + info);
            ret.add(info);
        }
        return ret;
    }

    public final KeyValuePair buildLocalAlarmText() {

        String title = "";
        String message = "";

        List<Alarm> alarms = localAlarmList();
        // No alarms gives an empty title and message, and one alarm uses its own title and text.
        // Several alarms use the default title, and the message is the support line followed by
        // each alarm's text on its own line.
        if ( alarms.size() != 0 ) {
            if ( alarms.size() == 1 ) {
                Alarm info = alarms.get(0);
                title = info.title;
                message = info.resolveDisplayText();
            }
            else if ( alarms.size() > 1 ) {
                title = ((DGMService) serviceHolder.holder).getString(R.string.techalarm_title_default);

                // scan alarms and show text
                message = "";
                for (Alarm info : alarms) {
                    message = message + info.resolveDisplayText() + "\n";
                }
                // trim removes the newline left after the last text, so alarms with texts X and Y
                // give the support string, a newline, X, a newline and Y.
                message = ((DGMService) serviceHolder.holder).getString(R.string.techalarm_contac_support) + "\n" + message.trim();
            }
        }

        KeyValuePair pair = new KeyValuePair();
        pair.key = title;
        pair.value = message;

        return pair;
    }

    public final boolean subscribeToAlarmEvents(RequestHandler observer) {
        // A handler already in the list is not added twice, and the method returns true in both
        // cases.
        if (!alarmSubscribers.contains(observer)) {
            alarmSubscribers.add(observer);
        }

        Boolean add = true;
        String value = observer.getClass().getSimpleName();

        Logger2.verbose("CommunicationModule", "subscribeToAlarmEvents: ret: " + add + ", observer: " + value);

        return true;
    }

    public final void unsubscribeFromAlarmEvents(RequestHandler observer) {
        // Removing a handler that is not subscribed only logs a warning.
        if (alarmSubscribers.contains(observer)) {
            alarmSubscribers.remove(observer);

            Boolean remove = true;
            String value = observer.getClass().getSimpleName();

            Logger2.verbose("CommunicationModule", "unsubscribeFromAlarmEvents: ret: " + remove + ", observer: " + value);
        } else {
            Logger2.warn("CommunicationModule", "unsubscribeFromAlarmEvents: failed!");
        }
    }

    //------------------------------------------------------------------------------------------
    // Static
    //------------------------------------------------------------------------------------------

    public static ServerError toServerError(ParsedMessage message) {
        // Only a CommandResponse whose isOk() is false yields an error, built from its errorCode
        // and errorMessage; anything else gives null.
        if (message instanceof CommandResponse) {
            if (!((CommandResponse) message).isOk()) {
                return new ServerError(((CommandResponse) message).errorCode, ((CommandResponse) message).errorMessage);
            }
        }
        return null;
    }

    public static void notifyAlarm(CommunicationModule self, AlarmList info, ServerError error) {
        String what = info.getClass().getSimpleName();
        Logger2.verbose("CommunicationModule", String.format("notifyCommunicationAlarm: what=%s, subscribers=%s",
                what, self.alarmSubscribers));

        // Each subscriber gets the call matching the list's type; any other AlarmList subclass is
        // logged but reaches no handler.
        for (RequestHandler requestHandler : self.alarmSubscribers) {
            if ( info instanceof AddTechnicalAlarmsRequest ) {
                requestHandler.handleAlarms((AddTechnicalAlarmsRequest) info, error);
            }
            else if ( info instanceof AlarmListResponse) {
                requestHandler.handleRequest((AlarmListResponse) info, error);
            }
        }
    }

}
