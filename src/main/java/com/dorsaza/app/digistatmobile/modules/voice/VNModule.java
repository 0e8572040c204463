/*
 * Tracks unlistened voice notes per patient and turns them into a module badge count, a label and
 * system notifications. After bootstrap and login, onNext rebuilds the patient list from the
 * Domain module and sends a GetUnlistenedMessages request. The reply arrives in receive, which
 * tags each patient with the ids of its pending notes and reruns calculateAlarms and
 * updateNotifications. patients and patientsByKey hold the same TagSet objects, are rebuilt
 * together in initVNPatientsList and are cleared on logout. setServiceHolder must run first,
 * because it creates voiceSettings, cacheClearPolicy and the notifier setup that the other methods
 * read.
 */
package com.dorsaza.app.digistatmobile.modules.voice;

import app.archive.Logger2;
import app.clicks.DispatchRunnable;
import app.collections.ViewUtils;
import xml.ParsedMessage;
import app.access.PatientFilter;
import app.error.ErrorInfo;
import app.error.ServerError;
import app.lazy.CacheClearPolicy;
import app.model2.ListContainer;
import app.model2.ListGroup;
import app.model2.ListNode;
import app.model2.Marker;
import app.model2.ObjectHolder;
import app.model2.ObjectRecord;
import app.model2.Record;
import app.model2.Stub;
import app.modules.ModuleManager;
import app.notification3.SwipeNotifier;
import app.settings2.PropertyEntry;
import formatting.MessageFormatter;
import app.ui.util2.FileUtils;
import app.voice.listeners.BooleanCallbackTask;
import app.voice.listeners.EventCallbackTask;
import app.voice.listeners.IntCallbackTask;
import app.voice.listeners.ListCallbackTask;
import app.voice.data.NoteData;
import app.voice.model.NoteItem;
import app.voice.model.VoiceMessage;
import app.voice.settings.VNSettings;
import core.BedInfo;
import core.DomainItem;
import tags.TagSet;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class VNModule extends DGMBaseDomainModule {
    /**
     * One TagSet per domain item that has a patient, in the order buildDomainItems returned them;
     * the tag count of each entry is used as that patient's number of unlistened notes.
     */
    public ArrayList<TagSet> patients = null;
    /**
     * Index from patient id to the same TagSet objects held in patients. Lookups here match the id
     * exactly, while the other handlers scan patients with equalsIgnoreCase.
     */
    public HashMap<String, TagSet> patientsByKey = null;
    /**
     * Created and loaded in setServiceHolder; onDataUpdated writes each changed option both here
     * and into its SharedPreferences.
     */
    public VNSettings voiceSettings = null;
    /**
     * UI callbacks for server replies are posted only while this is non-null; receive still
     * updates tags and counts when it is null. reset sets it back to null.
     */
    public VNActivity listener6 = null;
    /**
     * Built in setServiceHolder with a single cache directory and consulted by clearCacheIfDue,
     * which does nothing while busy is set.
     */
    public CacheClearPolicy cacheClearPolicy = null;
    /**
     * A single notifier per module instance: initialised in setServiceHolder, its receiver created
     * in initVNPatientsList, and released in reset.
     */
    public final SwipeNotifier notifier = new SwipeNotifier();
    /**
     * Set by onRefreshed so that the rebuild of notifications and alarms is deferred to the next
     * onActivated or onDeactivated, which clears it again.
     */
    public boolean refreshPending = false;

    /**
     * Starts with empty collections so that logout, reset and the loops can clear or iterate them
     * before the first initVNPatientsList.
     */
    public VNModule() {
        patients = new ArrayList<>();
        patientsByKey = new HashMap<>();
    }

    /**
     * When a command is pending, rebuilds the patient list and subscribes this module to the
     * Domain module; a refused subscription is only logged and startup continues. The label and
     * badges are then refreshed.
     */
    @Override
    public final void onBootstrapCompleted(ErrorInfo c1) {
        super.onBootstrapCompleted(c1);
        if (isCommandPending()) {
            initVNPatientsList();
            DomainModule domain = (DomainModule) serviceHolder.getModule("Domain");
            if (domain != null) {
                if (!domain.subscribe(this)) {
                    Logger2.warn("VNModule", "subscribeToDomain: subscribe failed!");
                }
            }
            setLabel(((DGMService) serviceHolder.holder).getString(2131952659));
            ((DGMService) serviceHolder.holder).notifyModuleBadgesUpdated();
        }
        // The cache check runs whether or not a command was pending.
        clearCacheIfDue();
    }

    /**
     * A null c1 is treated as success: the completed path runs, then login or logout handling
     * follows from the User module's state, and a missing User module counts as logged out. A
     * non-null c1 only shows a toast, so no patient list is built.
     */
    @Override
    public final void onBootstrapFinished(ErrorInfo c1) {
        if (c1 == null) {
            onBootstrapCompleted(c1);
            UserModule mUser = (UserModule) serviceHolder.getModule("User");
            if (mUser != null) {
                if (mUser.isLoggedIn()) {
                    onLoginCompleted(c1);
                } else {
                    onLogout(c1);
                }
            } else {
                onLogout(c1);
            }
        } else {
            ((DGMService) serviceHolder.holder).showToast(((DGMService) serviceHolder.holder).getString(2131951905));
        }
    }

    /**
     * Starts the fetch through onNext only when login reported no error and a command is pending.
     */
    @Override
    public final void onLoginCompleted(ErrorInfo c1) {
        super.onLoginCompleted(c1);
        if (c1 == null && isCommandPending()) {
            onNext();
        }
    }

    /**
     * Resets the badge to 0 and the label, clears all notifications and empties both patient
     * collections, so a later login starts from an empty list; c1 is only logged.
     */
    @Override
    public final void onLogout(ErrorInfo c1) {
        super.onLogout(c1);
        Logger2.verbose("VNModule", String.format("onLogout: error=%s", c1));
        setLabel(((DGMService) serviceHolder.holder).getString(2131952659));
        setStatus(0);
        ((DGMService) serviceHolder.holder).notifyModuleBadgesUpdated();
        notifier.clearNotifications();
        patients.clear();
        patientsByKey.clear();

    }

    @Override
    public final void onNotificationClicked() {
        super.onNotificationClicked();
    }

    /**
     * Each known option follows the same steps: parse the value, store it in voiceSettings,
     * persist it with apply (an asynchronous write), then post a callback to the main looper. Flag
     * options are true only for the exact string "1"; numeric options go through Integer.parseInt,
     * which throws NumberFormatException on non-numeric text. Names not listed are only logged.
     */
    @Override
    public final void onDataUpdated(PropertyEntry objSysOpt) {
        Logger2.verbose("VNModule", "onSystemOptionUpdate: objSysOpt=" + objSysOpt);
        String option_name = objSysOpt.name;
        switch (option_name) {
            case "SkipEnabled": {
                boolean skipEnabled = objSysOpt.value.equals("1");
                VNSettings settings = voiceSettings;
                settings.skipEnabled = skipEnabled;
                SharedPreferences.Editor editor = voiceSettings.prefs.edit();
                editor.putBoolean("SkipEnabled", voiceSettings.skipEnabled);
                editor.apply();
                // The index is counted separately for each task type: Boolean 0, 1, 2 are
                // SkipEnabled, PhysicalDeletion and EnableForceListened; Int 0, 1, 2 are
                // ListeningPercent, MaxDuration and DefaultValidity. For example, SkipEnabled "1"
                // posts BooleanCallbackTask(this, true, 0).
                new Handler(Looper.getMainLooper()).post(new BooleanCallbackTask(this, skipEnabled, 0));
                break;
            }
            case "DefaultValidity": {
                int validity = Integer.parseInt(objSysOpt.value);
                VNSettings settings = voiceSettings;
                settings.defaultValidity = validity;
                SharedPreferences.Editor editor = settings.prefs.edit();
                editor.putInt("DefaultValidity", settings.defaultValidity);
                editor.apply();
                new Handler(Looper.getMainLooper()).post(new IntCallbackTask(this, validity, 2));
                break;
            }
            case "PhysicalDeletion": {
                boolean physicalDeletion = objSysOpt.value.equals("1");
                VNSettings settings = voiceSettings;
                settings.physicalDeletion = physicalDeletion;
                SharedPreferences.Editor editor = voiceSettings.prefs.edit();
                editor.putBoolean("PhysicalDeletion", voiceSettings.physicalDeletion);
                editor.apply();
                new Handler(Looper.getMainLooper()).post(new BooleanCallbackTask(this, physicalDeletion, 1));
                break;
            }
            case "EnableForceListened": {
                boolean forceListened = objSysOpt.value.equals("1");
                VNSettings settings = voiceSettings;
                settings.enableForceListened = forceListened;
                SharedPreferences.Editor editor = settings.prefs.edit();
                editor.putBoolean("EnableForceListened", settings.enableForceListened);
                editor.apply();
                new Handler(Looper.getMainLooper()).post(new BooleanCallbackTask(this, forceListened, 2));
                break;
            }
            case "ListeningPercent": {
                int listeningPercent = Integer.parseInt(objSysOpt.value);
                VNSettings settings = voiceSettings;
                settings.listeningPercent = listeningPercent;
                SharedPreferences.Editor editor = settings.prefs.edit();
                editor.putInt("ListeningPercent", settings.listeningPercent);
                editor.apply();
                new Handler(Looper.getMainLooper()).post(new IntCallbackTask(this, listeningPercent, 0));
                break;
            }
            case "MaxDuration": {
                int maxDuration = Integer.parseInt(objSysOpt.value);
                VNSettings settings = voiceSettings;
                settings.maxDuration = maxDuration;
                SharedPreferences.Editor editor = settings.prefs.edit();
                editor.putInt("MaxDuration", settings.maxDuration);
                editor.apply();
                new Handler(Looper.getMainLooper()).post(new IntCallbackTask(this, maxDuration, 1));
                break;
            }
            default:
                Logger2.info("VNModule", "onSystemOptionUpdate: WARN: Not handled! objSysOpt=" + objSysOpt);
                break;
        }
    }

    /**
     * Starting only recomputes status and label; notifications are not rebuilt here.
     */
    @Override
    public final void onStart() {
        calculateAlarms();
    }

    /**
     * After the notifier is released and the Domain subscription dropped, listener6 and domainInfo
     * are cleared, so receive posts no UI callbacks until a listener is attached again.
     */
    @Override
    public final void reset() {
        super.reset();
        notifier.release();
        DomainModule domain = (DomainModule) serviceHolder.getModule("Domain");
        if (domain != null) {
            domain.unsubscribe(this);
        } else {
            Logger2.warn("VNModule", "resetModule: WARN: domain module already null!");
        }
        listener6 = null;
        domainInfo = null;
    }

    /**
     * Must run before the other methods, since it stores the module manager and creates the cache
     * policy, the settings (loaded immediately) and the notifier setup.
     */
    @Override
    public final void setServiceHolder(ModuleManager moduleManager) {
        serviceHolder = moduleManager;
        Context context = ((DGMService) moduleManager.holder).getApplicationContext();
        cacheClearPolicy = new CacheClearPolicy();
        cacheClearPolicy.addDirectory(FileUtils.getCacheFolder(context, context.getString(2131952639)));
        voiceSettings = new VNSettings(context);
        voiceSettings.load();
        identifier = context.getString(2131952637);
        context.getString(2131951685);
        notifier.init((DGMService) moduleManager.holder, this, 1601);
        notifier.rangeStart = 2131231639;
        // The end of the notifier range depends on the platform level: Android O and later get a
        // different value than older versions.
        if (FileUtils.isSdkAtLeast(getContext(), Build.VERSION_CODES.O)) {
            notifier.rangeEnd = 2131231641;
        } else {
            notifier.rangeEnd = 2131231640;
        }
        // The notification sound is a raw resource of the app addressed through an
        // android.resource URI.
        notifier.uri = Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/vn_notif_audio");
    }

    /**
     * Only runs while a command is pending. initVNPatientsList replaces every TagSet and clears
     * notifications before the request is sent, so the counts computed right after come from the
     * fresh list; the asynchronous reply handled in receive fills in the tags and reruns both
     * steps.
     */
    @Override
    public final void onNext() {
        if (isCommandPending()) {
            initVNPatientsList();
            ((DGMService) serviceHolder.holder).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VOICE</SourceModule><DestinationModule>VoiceManager</DestinationModule><Command>GetUnlistenedMessages_RQ</Command><Body /></MobileMessage>");
            calculateAlarms();
            updateNotifications();
            super.onNext();
        }
    }

    /**
     * Keys a domain item by its patient id; items without a patient yield null.
     */
    @Override
    public final String getDomainItemIdentifier(DomainItem item) {
        if (item.hasPatient()) {
            return item.patient.id;
        } else {
            return null;
        }
    }

    /**
     * For each loaded bed, only the first TagSet whose bed id matches (ignoring case) is
     * considered, and beds with no matching patient are skipped. A patient with tags gets or
     * updates a notification when its bed passes the service filter and loses it otherwise.
     * Example: an allowed bed with 2 tags calls addNotification with count 2.
     */
    @Override
    public final void onItemsLoaded(ArrayList beds) {
        boolean anyAdded = false;
        boolean anyRemoved = false;
        for (BedInfo bedInfo : (ArrayList<BedInfo>) beds) {
            for (TagSet x : patients) {
                if (bedInfo.id.equalsIgnoreCase(x.getBedId())) {
                    if (((DGMService) serviceHolder.holder).isAllowedByFilter(bedInfo)) {
                        if (x.tags.size() > 0) {
                            boolean added = notifier.addNotification(x, String.format(((DGMService) serviceHolder.holder).getString(2131952652), x.item.getBedName()), x.tags.size());
                            if (added) {
                                anyAdded = true;
                            }
                        }
                    } else {
                        if (x.tags.size() > 0) {
                            boolean removed = notifier.removeNotification(x);
                            if (removed) {
                                anyRemoved = true;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // refreshNotification wins whenever anything was added; updateNotification runs only when
        // there were removals and no additions.
        if (anyAdded) {
            notifier.refreshNotification();
        } else {
            if (anyRemoved) {
                notifier.updateNotification();
            }
        }
    }

    /**
     * Carries out the rebuild deferred by onRefreshed, at most once per refresh.
     */
    @Override
    public final void onActivated() {
        if (refreshPending) {
            updateNotifications();
            calculateAlarms();
            refreshPending = false;
        }
    }

    /**
     * Same deferred rebuild as onActivated, so whichever state change comes first after a refresh
     * performs it.
     */
    @Override
    public final void onDeactivated() {
        if (refreshPending) {
            updateNotifications();
            calculateAlarms();
            refreshPending = false;
        }
    }

    /**
     * Notifications are dropped now through onReset, while the rebuild waits for the next
     * activation change.
     */
    @Override
    public final void onRefreshed() {
        onReset();
        refreshPending = true;
    }

    /**
     * Sets the badge status and label from the patient tags. Counting happens only when the User
     * module is missing or reports a pending start time; otherwise status goes to 0. With a
     * pending Domain item only the selected patient is counted, otherwise every patient passing
     * the my-patients filter. In both modes the first format argument is the total note count and
     * the second the number of patients with notes.
     */
    public final void calculateAlarms() {
        pendingStatus = 0;
        UserModule mUser = (UserModule) serviceHolder.getModule("User");
        if (mUser == null || mUser.isStartTimePending()) {
            // The Domain module is taken as present here; its result is not null-checked.
            boolean hasSelected = ((DomainModule) serviceHolder.getModule("Domain")).hasPendingItem();
            if (hasSelected) {
                // Without a selected item this returns early, leaving status and label unchanged
                // and pendingStatus at 0.
                if (!hasSelectedItem()) {
                    return;
                }
                boolean found = false;
                int patAlarms = 0;
                int unreadMsgs = 0;
                // For a matching patient, patAlarms adds its tag count and unreadMsgs adds 1 if it
                // has any, so a single match gives status 0 or 1. Example: the selected patient
                // has 3 tags, giving setStatus(1) and the singular format with (3, 1).
                // pendingStatus sums the tags of every patient, selected or not.
                for (TagSet y : patients) {
                    if (y.item.hasPatient()) {
                        if (y.item.patient.id.equalsIgnoreCase(selectedItem.item.patient.id)) {
                            int size = y.tags.size();
                            if (size > 0) {
                                patAlarms += size;
                                unreadMsgs++;
                            }
                            setStatus(unreadMsgs);
                            if (currentStatus > 0) {
                                if (currentStatus == 1) {
                                    setLabel(String.format(((DGMService) serviceHolder.holder).getString(2131952657), patAlarms, unreadMsgs));
                                } else {
                                    setLabel(String.format(((DGMService) serviceHolder.holder).getString(2131952656), patAlarms, unreadMsgs));
                                }
                            } else {
                                setLabel(((DGMService) serviceHolder.holder).getString(2131952658));
                            }
                            found = true;
                        }
                        pendingStatus += y.tags.size();
                    }
                }
                ViewUtils.logBoolean("calculateAlarms: patient found in domain: ", "VNModule", found);
                // When no TagSet matches the selected patient id, status is forced to 0 with its
                // own label.
                if (found) {
                    ((DGMService) serviceHolder.holder).notifyModuleBadgesUpdated();
                } else {
                    setStatus(0);
                    setLabel(((DGMService) serviceHolder.holder).getString(2131952660));
                    ((DGMService) serviceHolder.holder).notifyModuleBadgesUpdated();
                }
            } else {
                // pendingStatus stays 0 in this branch. The filter applies only when the
                // my-patients option is enabled, and beds marked hidden skip it, so they are
                // always counted.
                int unreadMsgs = 0;
                int patAlarms = 0;
                for (TagSet y : patients) {
                    boolean allowed = true;
                    if (((DGMService) serviceHolder.holder).getMyPatientOptionStatus().isEnabled()) {
                        BedInfo bedInfo = y.item.bed;
                        if (!bedInfo.hidden) {
                            PatientFilter filter = ((PatientFilter) ((DGMService) serviceHolder.holder).getMyPatientsMode().getTarget());
                            int i = filter.ordinal();
                            // only filter modes 2, 3 and 4 let a patient through
                            switch (i) {
                                case 2:
                                    if (!bedInfo.isAssignedToMe()) {
                                        allowed = false;
                                    }
                                    break;
                                case 3:
                                    if (!bedInfo.isAssignedToOthers()) {
                                        allowed = false;
                                    }
                                    break;
                                case 4:
                                    allowed = bedInfo.isAssignedToMe() ||
                                            bedInfo.isAssignedToOthers();
                                    break;
                                default:
                                    allowed = false;
                                    break;
                            }
                        }
                    }
                    // Filtered-out patients get an empty summary and add nothing to the counts.
                    if (!allowed) {
                        y.summary = "";
                        continue;
                    }
                    // Example: allowed patients with 2, 0 and 1 tags give unreadMsgs 3 and
                    // patAlarms 2, so setStatus(2) selects the plural format with (3, 2); the
                    // patient with 0 tags gets an empty summary.
                    int size = y.tags.size();
                    if (size > 0) {
                        unreadMsgs += size;
                        patAlarms++;
                        y.summary = MessageFormatter.format(size, "");
                    } else {
                        y.summary = "";
                    }
                }
                setStatus(patAlarms);
                if (currentStatus > 0) {
                    if (currentStatus == 1) {
                        setLabel(String.format(((DGMService) serviceHolder.holder).getString(2131952657), unreadMsgs, patAlarms));
                    } else {
                        setLabel(String.format(((DGMService) serviceHolder.holder).getString(2131952656), unreadMsgs, patAlarms));
                    }
                } else {
                    setLabel(((DGMService) serviceHolder.holder).getString(2131952658));
                }
                ((DGMService) serviceHolder.holder).notifyModuleBadgesUpdated();
            }
        } else {
            // Status 0 and the default label when the User module exists but reports no pending
            // start time.
            setStatus(0);
            setLabel(((DGMService) serviceHolder.holder).getString(2131952659));
            ((DGMService) serviceHolder.holder).notifyModuleBadgesUpdated();
        }
    }

    /**
     * Offers every patient to the notifier with its current tag count; when addNotification
     * returns false, removeNotification is tried for the same patient. A final refresh or update
     * follows with the same priority as in onItemsLoaded.
     */
    public final void updateNotifications() {
        boolean anyAdded = false;
        boolean anyRemoved = false;
        for (TagSet x : patients) {
            boolean added = notifier.addNotification(x, String.format(((DGMService) serviceHolder.holder).getString(2131952652), x.item.getBedName()), x.tags.size());
            if (added) {
                anyAdded = true;
            } else {
                boolean removed = notifier.removeNotification(x);
                if (removed) {
                    anyRemoved = true;
                }
            }
        }
        if (anyAdded) {
            notifier.refreshNotification();
        } else {
            if (anyRemoved) {
                notifier.updateNotification();
            }

        }
    }

    /**
     * While the policy reports busy nothing happens. When shouldClear accepts the stored last
     * clear time, clear time and period, the current time is saved in whole seconds (5,999 ms
     * gives 5) under last_cache_clear.
     */
    public final void clearCacheIfDue() {
        if (!cacheClearPolicy.busy) {
            if (cacheClearPolicy.shouldClear(
                    voiceSettings.lastCacheClear, voiceSettings.cacheClearTime, voiceSettings.cacheClearPeriod)) {
                voiceSettings.lastCacheClear = (System.currentTimeMillis() / 1000L);
                SharedPreferences.Editor editor = voiceSettings.prefs.edit();
                editor.putLong("last_cache_clear", voiceSettings.lastCacheClear);
                editor.apply();
            }
        }
    }

    /**
     * Requests the notes of one patient; the patient id is placed into the XML as is, and the
     * response is processed in receive.
     */
    public final void requestMessages(TagSet patient) {
        Logger2.verbose("VNModule", "getMessages: patient=" + patient);
        ((DGMService) serviceHolder.holder).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VOICE</SourceModule><DestinationModule>VoiceManager</DestinationModule><Command>GetMessages_RQ</Command><Body><GetMessages><PatientID>"
                + patient.getPatientId() + "</PatientID></GetMessages></Body></MobileMessage>");
    }

    /** Sends the recorded note, whose audio was uploaded as the resource fileName. */
    public final void addMessage(NoteData note, String fileName) {
        ((DGMService) serviceHolder.holder).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VOICE</SourceModule><DestinationModule>VoiceManager</DestinationModule><Command>AddMessage_RQ</Command><Body><AddMessage><PatientID>"
                + note.patientCodes + "</PatientID><Subject>" + Html.escapeHtml(note.subject) + "</Subject><Validity>" + note.validity + "</Validity><IsUrgent>" + note.urgent
                + "</IsUrgent><Duration>" + note.duration + "</Duration><FileName>" + fileName + "</FileName></AddMessage></Body></MobileMessage>");
    }

    /**
     * Returns the live list rather than a copy, so callers see later rebuilds and tag changes; the
     * null check only affects the logged size.
     */
    public final ArrayList<TagSet> getVNPatientsList() {
        Logger2.verbose("VNModule",
                String.format(Locale.getDefault(), "getVNPatientsList: size=%d", (patients == null) ? 0 : patients.size()));
        return patients;
    }

    /**
     * Discards all previous TagSets and their tags, resets the notifier receiver and its
     * notifications, then rebuilds from buildDomainItems(true). Items without a patient are
     * skipped. A repeated patient id appears twice in patients, while patientsByKey keeps the last
     * entry.
     */
    public final void initVNPatientsList() {
        Logger2.verbose("VNModule", "initVNPatientsList");
        patientsByKey.clear();
        notifier.createReceiver();
        notifier.clearNotifications();
        patients.clear();
        ArrayList<DomainItem> domainItems = ((DomainModule) serviceHolder.getModule("Domain")).buildDomainItems(true);
        for (DomainItem item : domainItems) {
            TagSet container = new TagSet();
            container.item = item;
            if (item.hasPatient()) {
                patients.add(container);
                patientsByKey.put(container.item.patient.id, container);
            }
        }
    }

    /**
     * Clears notifications only; patient tags and counts are kept.
     */
    @Override
    public final void onReset() {
        notifier.clearNotifications();
    }

    /**
     * Returns a new mutable list holding the single entry "VIEW"; callers may change it without
     * affecting later calls.
     */
    @Override
    public final ArrayList<Object> getMenuItems() {
        ArrayList<String> items = new ArrayList<>(1);
        items.add("VIEW");
        List<String> readOnlyItems = Collections.unmodifiableList(items);
        return new ArrayList<>(readOnlyItems);
    }

    /**
     * Status is recomputed before the base class handles back navigation.
     */
    @Override
    public final void onBack() {
        calculateAlarms();
        super.onBack();
    }

    /**
     * Status is recomputed after the base class has shown the item.
     */
    @Override
    public final void showItem(DomainItem item) {
        super.showItem(item);
        calculateAlarms();
    }

    /**
     * The item is wrapped in a new TagSet so the selected-patient branch of calculateAlarms can
     * compare patient ids. An item without a patient clears the selection, which makes that branch
     * return early.
     */
    @Override
    public final void updateItem(DomainItem item) {
        if (item.hasPatient()) {
            TagSet container = new TagSet();
            container.item = item;
            selectedItem = container;
        } else {
            selectedItem = null;
        }
        calculateAlarms();
    }

    /**
     * Dispatches each parsed server message by type and returns true for every type handled here.
     * Request replies build a ServerError from errorCode and errorDesc when unsuccessful and post
     * the result to the main looper only while listener6 is set. List replies use ListCallbackTask
     * with 0 for ListNode, 1 for ListContainer and 2 for ListGroup; status replies use
     * EventCallbackTask with 0 for Stub, 1 for Record and 2 for Marker.
     */
    @Override
    public final boolean receive(ParsedMessage obj) {
        Logger2.verbose("VNModule", String.format("onCommandReceived: %s", obj));
        if (obj instanceof ListNode) {
            ServerError error = null;
            ListNode responseGetMessages = (ListNode) obj;
            ArrayList<VoiceMessage> messages = null;
            if (responseGetMessages.isSuccess()) {
                messages = new ArrayList<>();
                // Items are copied into a new list, so the posted result does not share the
                // message's list; on failure the list stays null.
                for (VoiceMessage voiceMessage : (ArrayList<VoiceMessage>) responseGetMessages.items) {
                    messages.add(voiceMessage);
                }
            } else {
                error = new ServerError(responseGetMessages.errorCode, responseGetMessages.errorDesc);
            }
            if (listener6 != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new ListCallbackTask(this, error, messages, 0));
            } else {
                Logger2.verbose("VNModule", "onCommandReceived::GetMessagesRS: WARN: no listener attached");
            }
            return true;
        }
        if (obj instanceof Stub) {
            Stub playbackResponse = (Stub) obj;
            ServerError playbackError = null;
            if (!playbackResponse.isSuccess()) {
                playbackError = new ServerError(playbackResponse.errorCode, playbackResponse.errorDesc);
            }
            if (listener6 != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new EventCallbackTask(this, playbackError, 0));
            } else {
                Logger2.verbose("VNModule", "onCommandReceived::SetPlaybackStateRS: WARN: no listener attached");
            }
            return true;
        }
        if (obj instanceof Record) {
            Record addResponse = (Record) obj;
            ServerError addError = null;
            if (!addResponse.isSuccess()) {
                addError = new ServerError(addResponse.errorCode, addResponse.errorDesc);
            }
            if (listener6 != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new EventCallbackTask(this, addError, 1));
            } else {
                Logger2.verbose("VNModule", "onCommandReceived::AddMessageRS: WARN: no listener attached");
            }
            return true;
        }
        if (obj instanceof Marker) {
            Marker deleteResponse = (Marker) obj;
            ServerError deleteError = null;
            if (!deleteResponse.isSuccess()) {
                deleteError = new ServerError(deleteResponse.errorCode, deleteResponse.errorDesc);
            }
            if (listener6 != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new EventCallbackTask(this, deleteError, 2));
            } else {
                Logger2.verbose("VNModule", "onCommandReceived::DeleteMessageRS: WARN: no listener attached");
            }
            return true;
        }
        // A newly added note is accepted when no user is logged in, the user is its author, or it
        // is not private; private notes by others are only logged. Matching patients get the note
        // id as a tag, except when the logged-in user is the author, in which case the note is
        // only flagged. Example: user u1 receiving a public note by u2 tags the patient.
        if (obj instanceof ObjectRecord) {
            ObjectRecord addedRequest = (ObjectRecord) obj;
            UserModule mUser = (UserModule) serviceHolder.getModule("User");
            if ((!mUser.isLoggedIn()) || (mUser.session.userId.equals(addedRequest.data.authorId)) || !addedRequest.data.isPrivate) {
                for (TagSet patient : patients) {
                    if (patient.getPatientId().equalsIgnoreCase(addedRequest.data.patientId)) {
                        if (!mUser.isLoggedIn()) {
                            patient.addTag(addedRequest.data.id);
                        } else if (!mUser.session.userId.equals(addedRequest.data.authorId)) {
                            patient.addTag(addedRequest.data.id);
                        } else {
                            addedRequest.data.flagged = true;
                        }
                    }
                }
                // Finds the first patient matching the note, for the my-patients filter check that
                // follows.
                String key = addedRequest.data.patientId;
                TagSet foundTagSet = null;
                for (TagSet y : patients) {
                    if (y.getPatientId().equalsIgnoreCase(key)) {
                        foundTagSet = y;
                        break;
                    }
                }
                if (foundTagSet != null && ((DGMService) serviceHolder.holder).getMyPatientOptionStatus().isEnabled()) {
                    BedInfo bedInfo = foundTagSet.item.bed;
                    if (!bedInfo.hidden) {
                        PatientFilter filter = ((PatientFilter) ((DGMService) serviceHolder.holder).getMyPatientsMode().getTarget());
                        // the assignment is checked here but its result is not used
                        switch (filter.ordinal()) {
                            case 2:
                                bedInfo.isAssignedToMe();
                                break;
                            case 3:
                                bedInfo.isAssignedToOthers();
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Counts and notifications are refreshed before the UI is told about the new note
                // through DispatchRunnable code 18.
                calculateAlarms();
                updateNotifications();
                if (listener6 != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new DispatchRunnable(18, this, addedRequest));
                } else {
                    Logger2.verbose("VNModule", "onCommandReceived::VoiceMessageAddedRQ: WARN: no listener attached");
                }
                return true;
            } else {
                Logger2.warn("VNModule", "Private note to other users");
                return true;
            }
        }

        // A deleted note removes its id from every patient with a matching id, then counts and
        // notifications are refreshed and the UI is told through DispatchRunnable code 19.
        if (obj instanceof ObjectHolder) {
            ObjectHolder deletedRequest = (ObjectHolder) obj;
            for (TagSet patient : patients) {
                if (patient.getPatientId().equalsIgnoreCase(deletedRequest.data.patientId)) {
                    patient.removeTag(deletedRequest.data.id);
                }
            }
            calculateAlarms();
            updateNotifications();
            if (listener6 != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new DispatchRunnable(19, this, deletedRequest));
            } else {
                Logger2.verbose("VNModule", "onCommandReceived::VoiceMessageDeletedRQ: WARN: no listener attached");
            }
            return true;
        } else if (obj instanceof ListContainer) {
            ServerError unlistenedError = null;
            ListContainer unlistenedResponse = (ListContainer) obj;
            ArrayList<NoteItem> notes = null;
            if (unlistenedResponse.isSuccess()) {
                notes = new ArrayList<>();
                for (NoteItem note : (ArrayList<NoteItem>) unlistenedResponse.items) {
                    notes.add(note);
                    TagSet patient = patientsByKey.get(note.patientId);
                    if (patient == null) {
                        Logger2.warn("VNModule", "onCommandReceived::GetUnlistenedMessagesRS: WARN: patient '" + note.patientId + "' not tracked!");
                    } else {
                        patient.addTag(note.id);
                        String.format(((DGMService) serviceHolder.holder).getString(2131952652), patient.item.getBedName());
                    }
                }
                updateNotifications();
                calculateAlarms();
            } else {
                unlistenedError = new ServerError(unlistenedResponse.errorCode, unlistenedResponse.errorDesc);
            }
            if (listener6 != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new ListCallbackTask(this, unlistenedError, notes, 1));
            } else {
                Logger2.verbose("VNModule", "onCommandReceived::GetUnlistenedMessagesRS: WARN: no listener attached");
            }
            return true;
        } else {
            // Subjects reply: the strings are copied into a new list, which stays null on failure,
            // and posted with index 2.
            if (obj instanceof ListGroup) {
                ServerError aServerError = null;
                ListGroup responseGetSubjects = (ListGroup) obj;
                ArrayList<String> subjects = null;
                if (responseGetSubjects.isSuccess()) {
                    subjects = new ArrayList<>();
                    for (String subject : (ArrayList<String>) responseGetSubjects.items) {
                        subjects.add(subject);
                    }
                } else {
                    aServerError = new ServerError(responseGetSubjects.errorCode, responseGetSubjects.errorDesc);
                }
                if (listener6 != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new ListCallbackTask(this, aServerError, subjects, 2));
                } else {
                    Logger2.verbose("VNModule", "onCommandReceived::GetSubjectsRS: WARN: no listener attached");
                }
                return true;
            }
            // Returns false for any message type not handled above.
            return false;
        }
    }
}
