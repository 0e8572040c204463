/*
 * Records clinical events as rows in a local clinical_log table and then starts asynchronous
 * processing of the events queue. Modules call the static sendClinicalEvent, which takes the
 * service from the module's holder and lazily creates one process-wide helper bound to it.
 * storeEvent builds a pipe-separated line from a timestamp, the session user id, the event's text
 * and the caller's data, caps it at 10240 characters, and inserts it.
 * DGMCLEventsQueue.processQueueAsync runs only after the insert succeeds. tearDown resets both the
 * queue singleton and this one, so the next getInstance builds fresh objects bound to whatever
 * service it is given then.
 */
package com.dorsaza.app.digistatmobile.clinicallog;

import app.archive.Logger2;

import app.modules2.ModuleBase;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import app.ui.util2.DateUtils2;
import app.ui.util2.FileUtils;

import java.util.Locale;

public class DGMClinicalLogHelper {

    /**
     * Each constant overrides toString, and storeEvent formats the type with %s, so this text is
     * what is stored in the log line, not the constant name.
     */
    public enum ClinicalEventType {

        // user interacted with a notification
        NOTIFICATION_SCM_SWIPE           { @NonNull @Override public final String toString() { return "User swiped FenneliaMobile notification"; } },
        NOTIFICATION_SCM_CLICK           { @NonNull @Override public final String toString() { return "User clicked on FenneliaMobile notification"; } },
        NOTIFICATION_SCM_SHOW            { @NonNull @Override public final String toString() { return "FenneliaMobile notification shown"; } },
        NOTIFICATION_WHEN_INSIDE_APP     { @NonNull @Override public final String toString() { return "Notification shown while user was inside QuareriaMobile"; } },
        NOTIFICATION_WHEN_OUTSIDE_APP    { @NonNull @Override public final String toString() { return "Notification shown while the user was outside QuareriaMobile"; } },
        NOTIFICATION_WHEN_IN_SCM         { @NonNull @Override public final String toString() { return "Notification shown while the user was in FenneliaMobile"; } },
        NOTIFICATION_VIEWING_SCM_WITH_ACTIVE_ALARMS
                                         { @NonNull @Override public final String toString() { return "User is viewing the list of patients in FenneliaMobile while there are active alarms"; } },
        NOTIFICATION_VIEWING_SCM_BED     { @NonNull @Override public final String toString() { return "User is viewing a bed on FenneliaMobile"; } },

        // displayal of technical related actions
        NOTIFICATION_TECHNICAL_ALARM_ADDED   { @NonNull @Override public final String toString() { return "Technical alarm advice was displayed"; } },
        NOTIFICATION_TECHNICAL_ALARM_REMOVED { @NonNull @Override public final String toString() { return "Technical alarm advice removed"; } },

        // device availability
        NOTIFICATION_SWITCHING_AVAILABILITY_ON{ @NonNull @Override public final String toString() { return "Device set as available"; } },
        NOTIFICATION_SWITCHING_AVAILABILITY_OFF
                                         { @NonNull @Override public final String toString() { return "Device set as unavailable"; } },

        // dock stations
        NOTIFICATION_DOCK_PLUG           { @NonNull @Override public final String toString() { return "Notifications muted, device in docking station"; } },
        NOTIFICATION_DOCK_UNPLUG         { @NonNull @Override public final String toString() { return "Notifications active, device out of docking station"; } },
        NOTIFICATION_ALARM_FILTER_ON     { @NonNull @Override public final String toString() { return "User set alarm filter"; } },
        NOTIFICATION_ALARM_FILTER_OFF    { @NonNull @Override public final String toString() { return "User unset alarm filter"; } },
        NOTIFICATION_ALARM_FILTER_ON_REQUEST
                                         { @NonNull @Override public final String toString() { return "Alarm filter set"; } },
        NOTIFICATION_ALARM_FILTER_OFF_REQUEST
                                         { @NonNull @Override public final String toString() { return "Alarm filter unset"; } },

            // clinical
        NOTIFICATION_VIEWING_VITALS_PATIENT
                    { @NonNull @Override public final String toString() { return "User is viewing vitals active dataset(s)"; } },
        NOTIFICATION_VIEWING_VITALS_DATASET_HISTORY
                    { @NonNull @Override public final String toString() { return "User is viewing vitals/dataset history"; } },
        NOTIFICATION_OCR_RECEIVED   { @NonNull @Override public final String toString() { return "Vitals: ocr image received"; } },
        NOTIFICATION_OCR_SAVED      { @NonNull @Override public final String toString() { return "Vitals: ocr image validated by user and saved."; } },
        NOTIFICATION_VITALS_ENABLE_DATASET
                    { @NonNull @Override public final String toString() { return "User request enable dataset"; } },
        NOTIFICATION_VITALS_DISABLE_DATASET
                    { @NonNull @Override public final String toString() { return "User request disable dataset"; } },
        NOTIFICATION_VITALS_SAVED   { @NonNull @Override public final String toString() { return "User added vital parameters"; } },
        NOTIFICATION_VITALS_EDITED  { @NonNull @Override public final String toString() { return "User edited vital parameters"; } },
        NOTIFICATION_VITALS_DELETED { @NonNull @Override public final String toString() { return "User deleted vital parameters"; } },
        NOTIFICATION_VITALS_DEVICE_PARAM_EDITED
                                    { @NonNull @Override public final String toString() { return "User edited device vitals parameters"; } },
        NOTIFICATION_ATTACH_DEVICE  { @NonNull @Override public final String toString() { return "User attached device to patient"; } },
        NOTIFICATION_DETACH_DEVICE  { @NonNull @Override public final String toString() { return "User detached device"; } },
        NOTIFICATION_PATIENT_CREATE { @NonNull @Override public final String toString() { return "User created new patient"; } },
        NOTIFICATION_VIEWING_ONLINE_PAGE
                                    { @NonNull @Override public final String toString() { return "User is viewing online pages"; } },
        NOTIFICATION_VIEWING_ONLINE_WIDGETS
                                    { @NonNull @Override public final String toString() { return "User is viewing online widgets"; } },
        NOTIFICATION_BCMA_PERFORM_ACTION
                                    { @NonNull @Override public final String toString() { return "User is performing an action"; } },
        NOTIFICATION_VIEWING_DIARY_NOTES_LIST
                                    { @NonNull @Override public final String toString() { return "User is viewing diary notes list"; } },
        NOTIFICATION_VIEWING_DIARY_NOTE_HISTORY
                                    { @NonNull @Override public final String toString() { return "User is viewing diary note history"; } },
    }

    /**
     * Set lazily by getInstance and reset to null by tearDown; while it is non-null, every static
     * send goes through it.
     */
    public static DGMClinicalLogHelper instance = null;

    /**
     * Required by storeEvent for the module registry, the database and the queue; when it is null,
     * storeEvent only logs a warning. sendTechnicalAlarm reads it without a check, so it needs a
     * non-null service.
     */
    public DGMService service;

    public DGMClinicalLogHelper() {

    }

    /**
     * return the singleton instance
     */
    public static DGMClinicalLogHelper getInstance(DGMService sInstance) {
        // A helper is created even when the given service is null, with only a warning. Once
        // created, later calls return it unchanged and ignore their argument, so the first service
        // stays bound until tearDown.
        if(instance == null) {
            if(sInstance == null)
                Logger2.warn("DGMClinicalLogHelper", "getInstance: WARN: serviceInstance is null!!!");

            instance = new DGMClinicalLogHelper();
            instance.service = sInstance;
        }
        return instance;
    }

    public static void sendClinicalEvent(ModuleBase module, ClinicalEventType type, String data) {

        // Any missing link from module to service holder stops the send with a warning and no row
        // is written.
        if ((module == null) || (module.serviceHolder == null) ||
            (module.serviceHolder.holder == null)) {
            Logger2.warn("DGMClinicalLogHelper", "send: WARN: module manager or service are null!");
            return;
        }

        // The holder is cast to DGMService, so a holder of another type throws ClassCastException
        // here.
        getInstance((DGMService) module.serviceHolder.holder).storeEvent(type, data);
    }

    public final void sendTechnicalAlarm(String data, boolean isAdded) {

        // The label is only for the verbose log: the bound activity's simple class name, or "null"
        // when none is bound, because "" + null concatenates to that word.
        String listenerInfo = service.boundActivity != null
                ? service.boundActivity.getClass().getSimpleName()
                : "" + service.boundActivity;

        Logger2.verbose("DGMClinicalLogHelper", String.format("sendTechnicalAlarm: listener: %s", listenerInfo));

        // The flag picks the ADDED or REMOVED event type, and the caller's text is passed through
        // unchanged as the event data.
        storeEvent(isAdded ? ClinicalEventType.NOTIFICATION_TECHNICAL_ALARM_ADDED : ClinicalEventType.NOTIFICATION_TECHNICAL_ALARM_REMOVED, data);
    }

    /**
     * Returns silently after a warning when there is no service, no insert succeeds, or the insert
     * fails. Only a stored row leads to queue processing.
     */
    public final void storeEvent(ClinicalEventType eventType, String data) {

        //get current service context
        if(service == null) {
            Logger2.warn("DGMClinicalLogHelper", "send: WARN: service instance is null!");
            return;
        }

        // Stays empty when the User module is not registered or has no session, so the second
        // field of the line is then blank.
        String patID = "";

        // get user
        UserModule module = (UserModule) service.moduleRegistry.getModule("User");
        // The line that follows is formatted as timestamp|user|type text|data. For example,
        // NOTIFICATION_DOCK_PLUG with user u1 and data x gives "<timestamp>|u1|Notifications
        // muted, device in docking station|x". The default locale decides the digits used for the
        // timestamp.
        if((module != null) && (module.hasSession()))
            patID = module.session.userId;

        // format data
        data = String.format(Locale.getDefault(),
                "%d|%s|%s|%s",
                FileUtils.getTimestamp(), patID, eventType, data
        );

        // store
        DGMClinicalLogDBManager dbManager = DGMClinicalLogDBManager.open(service);

        // limit the stored data length
        if (data.length() > 10240) {
            // The cap applies to the whole formatted line, so for a 12000-character line only
            // characters 0 to 10239 are kept. The caller's data is cut first, and the prefix
            // fields survive.
            Logger2.warn("DGMClinicalLogDBManager", "createContentValues: WARN: data exceeds max len! string will be trunked");
            data = data.substring(0, 10240);
        }

        // Only data and date_insert carry real values. user_id, device_id, app_version and
        // device_os_version are written as empty strings, and date_lastchange and is_server_sync
        // as 0.
        ContentValues values = new ContentValues();
        values.put("user_id", "");
        values.put("date_insert", DateUtils2.nowTimestamp());
        values.put("data", data);
        values.put("date_lastchange", 0);
        values.put("is_server_sync", 0);
        values.put("device_id", "");
        values.put("app_version", "");
        values.put("device_os_version", "");

        long rowId;
        // SQLiteDatabase.insert returns -1 on failure, and a thrown exception is mapped to the
        // same value, so both failure paths share the warning below.
        try {
            rowId = dbManager.database.insert("clinical_log", null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
            rowId = -1L;
        }

        // Returning here means a failed insert never starts queue processing; the call that
        // follows this check runs only after a stored row.
        if (rowId == -1L) {
            Logger2.warn("DGMClinicalLogHelper", "send: WARN: storeData failed!!!");
            return;
        }

        // process the events queue
        DGMCLEventsQueue.getInstance(service).processQueueAsync();
    }

    /**
     * free resources
     */
    public final void tearDown() {
        // The order matters: the queue is emptied of its service, database manager and busy flag
        // before its static instance is cleared, so a queue still referenced elsewhere holds no
        // service.
        Logger2.verbose("DGMClinicalLogHelper", "tearDown");

        try {
            DGMCLEventsQueue queue = DGMCLEventsQueue.getInstance(service);
            Logger2.debug("DGMCLEventsQueue", "tearDown");
            queue.service = null;
            queue.dbManager = null;
            queue.busy.set(false);
            DGMCLEventsQueue.instance = null;

        } catch(Exception ex) {
            // A failure while clearing the queue is only logged; the helper's own service and
            // singleton below are still cleared.
            Logger2.error("DGMClinicalLogHelper", "tearDown:: " + ex.getMessage());
        }

        // free resources
        service = null;
        instance = null;
    }
}
