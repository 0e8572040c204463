/*
 * Runs the vital-signs module: it keeps a per-patient list of pending reminder entries, turns
 * those entries into notifications, badge counts, a status label and widget updates, converts
 * server replies into app model objects for the screen, and builds the XML requests sent to the
 * server. setServiceHolder must run first, because every other method reaches the service, the
 * Domain module and the notifier through serviceHolder. On bootstrap, login or onNext,
 * initVSPatientsList rebuilds `patients` and `patientsByKey` from the Domain module and then asks
 * for reminders. receive dispatches each reply by its type; replies that touch reminders change an
 * ItemSet's entries, adjust the notifier and then call calculateAlarms, which recomputes the
 * titles, status, label and widget from those entries. Results for the screen are posted to the
 * main looper only while `activity` is set; otherwise they are logged and dropped.
 */
package com.dorsaza.app.digistatmobile.modules.vitalsigns;

import app.access.PatientFilter;

import app.lazy.CacheClearPolicy;

import core.BedInfo;
import core.DomainItem;
import core.DomainItemContainer;

import app.dataset.AHolder;
import app.dataset.ActualDatasetEnroll;
import app.dataset.ActualDatasetInfo;
import app.dataset.CalculateScoreMessage;
import app.dataset.DatasetItem;
import app.dataset.DetailRecord;
import app.dataset.EditDatasetMessage;
import app.dataset.EditHolder;
import app.dataset.EmptyRecord;
import app.dataset.EditActualDatasetRecord;
import app.dataset.EnableDatasetRecord;
import app.dataset.EntryList;
import app.dataset.ExpiredDataset;
import app.dataset.ExpiredList;
import app.dataset.FourRecord;
import app.dataset.Intervals;
import app.dataset.ItemCollection;
import app.dataset.LList;
import app.dataset.ListRecord;
import dataset.MediaRecord;
import app.dataset.NList;
import app.dataset.NameRecord;
import dataset.ParameterValueRecord;
import app.dataset.PlainRecord;
import dataset.ReminderList;
import dataset.ScoreValueRecord;
import app.dataset.StandardDataset;
import app.dataset.StandardDatasetItem;
import dataset.SubItemFromParameterRecord;
import dataset.SubItemFromValueRecord;
import app.dataset.TextRecord;
import app.dataset.ThreeTextRecord;
import app.dataset.NewScoreRecord;
import app.dataset.ToolHolder;
import app.dataset.Tools;
import app.dataset.TripleRecord;
import app.dataset.ActualDatasetEditedRecord;
import app.dataset.ValueHolder;
import app.dataset.ValueList;

import app.modules2.DispatchTask;

import app.error.ErrorInfo;
import app.error.ServerError;

import app.collections.ViewUtils;

import app.archive.Logger2;

import xml.ParsedMessage;

import app.content.model.DisplayText;
import app.content.model.EntryDraft;
import app.content.model.Indicator;
import app.content.model.ItemGroup;
import app.content.model.ItemPair;
import app.content.model.Measurement;
import app.content.model.MediaItem;
import app.content.model.OptionEntry;
import app.content.model.ReminderSetting;
import app.content.model.ScheduledItem;

import app.modules.ModuleManager;

import app.notification3.SwipeNotifier;

import util.ToastUtils;

import prefs.CacheState;

import app.settings2.PropertyEntry;

import app.style.Style;

import app.tags.ItemSet;

import app.tasks.ActionRunner;

import identity.ui.TaskRunner;

import app.ui.util2.FileUtils;


import vstasks.ParameterValueTask;
import app.vitalsigns.VitalSignsCallTask;
import app.vitalsigns.VitalSignsDispatchTask;
import app.vitalsigns.VitalSignsRecordTask;
import app.vitalsigns.ResourceTransferTask;
import app.vitalsigns.VitalSignsQueryTask;

import app.widget.DGMWidgetManager;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Module state shared by the reply handlers and the alarm code: each ItemSet built in
 * initVSPatientsList is placed both in `patients` and in `patientsByKey`, so a change made through
 * one is seen through the other.
 */
public class VSModule extends DGMBaseDomainModule {

    /**
     * Ordered list of the domain items that have a patient, wrapped as ItemSet; calculateAlarms
     * walks it to set each title and to count entries, and onItemsLoaded and
     * updateAlarmNotifications walk it for notifications.
     */
    public ArrayList<ItemSet> patients = null;
    /**
     * Raw map from patient id to the same ItemSet held in `patients`; the reply handlers cast the
     * looked-up value to ItemSet and use it at once, so every patient id they receive is expected
     * to be present here.
     */
    public HashMap patientsByKey = null;
    /**
     * Gate for posting reply results: when it is null, each branch of receive only logs a warning
     * and the converted result is discarded.
     */
    public VSActivity activity = null;
    /**
     * Cache timing values, loaded from the "VITALS_PREFS" preferences in setServiceHolder;
     * clearOldCache reads all three and writes back lastCacheClear.
     */
    public CacheState cacheState = null;
    /**
     * Cache policy over the module's three private folders; while its busy flag is set,
     * clearOldCache returns without checking anything.
     */
    public CacheClearPolicy cacheCleanGate = null;
    /**
     * Single notifier shared by all patients; an ItemSet is passed to it as the key of that
     * patient's notification, together with the entry count.
     */
    public final SwipeNotifier alarmNotifier = new SwipeNotifier();
    /**
     * Set by onRefreshed and consumed by whichever of onActivated or onDeactivated runs next, so
     * the deferred notification and badge rebuild happens only once.
     */
    public boolean pendingRefresh = false;
    /**
     * True while datasets sent by sendActualDatasets wait for the server's reply.
     */
    public boolean busy = false;
    /**
     * The permission group of this module's operations.
     */
    public static final String PERMISSION_GROUP_NAME = "VITALSIGNS";

    /**
     * Starts with empty, non-null collections so iteration never meets null; serviceHolder is
     * still unset here, so only setServiceHolder may be called next.
     */
    public VSModule() {
        this.patients = new ArrayList<>();
        this.patientsByKey = new HashMap();
        this.moduleType = 2;
        this.enabled = true;
    }

    @Override
    public final void setServiceHolder(ModuleManager moduleManager) {
        // Stored before anything else because every other method in the class reaches the service
        // and the Domain module through this field.
        this.serviceHolder = moduleManager;
        Context applicationContext = ((DGMService) moduleManager.holder).getApplicationContext();

        // The policy is given the dataset, reminders and vitals folders, each resolved from a
        // string resource under the app directory.
        this.cacheCleanGate = new CacheClearPolicy();
        this.cacheCleanGate.addDirectory(FileUtils.getAppDirectory(applicationContext, applicationContext.getString(R.string.private_folder_name_dataset)));
        this.cacheCleanGate.addDirectory(FileUtils.getAppDirectory(applicationContext, applicationContext.getString(R.string.private_folder_name_reminders)));
        this.cacheCleanGate.addDirectory(FileUtils.getAppDirectory(applicationContext, applicationContext.getString(R.string.private_folder_name_vitals)));

        // Defaults are set before the preferences are read: 172800 s is 48 hours, 86400 s is 24
        // hours, and -1 marks a cache that has never been cleared. The reads below use the same
        // values as fallbacks, so a fresh install ends with exactly these numbers.
        CacheState cacheState = new CacheState();
        cacheState.lastCacheClear = -1L;
        cacheState.cacheReferenceSeconds = 172800L;
        cacheState.cacheCleanCheckSeconds = 86400L;
        // Mode 0 is Context.MODE_PRIVATE, so the preferences file belongs to this app only.
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("VITALS_PREFS", 0);
        cacheState.preferences = sharedPreferences;
        this.cacheState = cacheState;
        // Missing keys fall back to the defaults above; nothing is written here, so the file gains
        // keys only when clearOldCache stores last_cache_clear.
        cacheState.lastCacheClear = sharedPreferences.getLong("last_cache_clear", -1L);
        cacheState.cacheReferenceSeconds = sharedPreferences.getLong("cache_reference_seconds", 172800L);
        cacheState.cacheCleanCheckSeconds = sharedPreferences.getLong("cache_clean_check_seconds", 86400L);

        DGMService dGMService = (DGMService) moduleManager.holder;
        SwipeNotifier swipeNotifier = this.alarmNotifier;
        // The notifier is tied to the service and to this module before its sound and range fields
        // are filled in.
        swipeNotifier.init(dGMService, this, 1600);
        // Notification sound taken from a raw resource inside the app package.
        swipeNotifier.uri = Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/vs_notif_audio");
        swipeNotifier.rangeStart = 2131231646;
        // The end of the range depends on the SDK level: API 26 or later gets the larger of the
        // two values.
        if (FileUtils.isSdkAtLeast(getContext(), 26)) {
            swipeNotifier.rangeEnd = 2131231648;
        } else {
            swipeNotifier.rangeEnd = 2131231647;
        }

        // The module identifier is read from a string resource, so it follows the device language.
        this.identifier = applicationContext.getString(R.string.module_name_vitalsigns);
        applicationContext.getString(R.string.module_short_name_vitalsings);
    }

    @Override
    public final void onBootstrapFinished(final ErrorInfo errorInfo) {
        if (errorInfo == null) {
            onBootstrapCompleted(errorInfo);
            return;
        }
        DGMService dGMService = (DGMService) serviceHolder.holder;
        dGMService.showToast(dGMService.getString(R.string.err_configuration));
    }

    @Override
    public final void onBootstrapCompleted(ErrorInfo errorInfo) {
        // The base class runs first, so isUserLoggedIn below sees whatever state it sets.
        super.onBootstrapCompleted(errorInfo);
        if (this.isUserLoggedIn()) {
            // The patient map has to be filled before the reminders request goes out, since the
            // ReminderList reply looks up every patient id in patientsByKey.
            this.initVSPatientsList();
            DomainModule domainModule = (DomainModule) this.serviceHolder.getModule("Domain");
            // A failed subscription is only logged; the module keeps running without domain
            // updates, and no retry is made.
            if (domainModule != null && !domainModule.subscribe(this)) {
                Logger2.warn("VSModule", "subscribeToDomain: subscribe failed!");
            }
            ((DGMService) this.serviceHolder.holder).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule><DestinationModule>VitalSignsManager</DestinationModule><Command>GetReminders_RQ</Command><Body /></MobileMessage>");
        }
        // The cache check and widget refresh run whether or not a user is logged in.
        this.clearOldCache();
        this.updateWidget();
    }

    @Override
    public final void onLogout(ErrorInfo errorInfo) {
        super.onLogout(errorInfo);
        Logger2.verbose("VSModule", String.format("onLogout: error=%s", errorInfo));
        // Badges are recomputed only after a clean logout; if there is an error, the counts stay
        // as they were.
        if (errorInfo == null) {
            this.calculateAlarms();
        }
    }

    @Override
    public final void onLoginCompleted(ErrorInfo errorInfo) {
        super.onLoginCompleted(errorInfo);
        Logger2.verbose("VSModule", String.format("onLoginCompleted: error=%s", errorInfo));
        if (errorInfo == null) {
            // The patient list, the domain subscription and the reminders wait for a logged-in user.
            this.onBootstrapCompleted(errorInfo);
            // Runs after onBootstrapCompleted has rebuilt the lists, so the counts reflect the
            // fresh patients.
            this.calculateAlarms();
        }
    }

    @Override
    public final void onNotificationClicked() {
        super.onNotificationClicked();
        this.alarmNotifier.getClass();
    }

    @Override
    public final void onStart() {
        // Recomputes titles, status and label every time the module starts, from the entries
        // currently held.
        this.calculateAlarms();
    }

    @Override
    public final void reset() {
        // After the base reset, all notifications are cleared, the Domain subscription is dropped
        // and the selection is forgotten, in that order.
        super.reset();

        this.alarmNotifier.clearNotifications();

        DomainModule domainModule = (DomainModule) this.serviceHolder.getModule("Domain");
        if (domainModule != null) {
            domainModule.unsubscribe(this);
        } else {
            Logger2.warn("VSModule", "resetModule: WARN: domain module already null!");
        }
        this.selectedItem = null;
    }

    @Override
    public final boolean receive(ParsedMessage parsedMessage) {
        boolean b = true;
        Logger2.verbose("VSModule", String.format("onCommandReceived: %s", parsedMessage));

        // List of active datasets: each ActualDatasetEnroll becomes a ScheduledItem, and the text
        // fields that are null are replaced by "".
        if (parsedMessage instanceof ExpiredList) {
            ExpiredList item = (ExpiredList) parsedMessage;
            Object result = null;
            ServerError error;
            if (item.isSuccess()) {
                ArrayList arrayList = new ArrayList();
                for (ActualDatasetEnroll enroll : (ArrayList<ActualDatasetEnroll>) item.items) {
                    enroll.getClass();
                    ScheduledItem scheduledItem = new ScheduledItem();
                    scheduledItem.id = enroll.id;
                    scheduledItem.name = enroll.name;
                    scheduledItem.description = enroll.description;
                    scheduledItem.providerId = enroll.patientId;
                    scheduledItem.sdId = enroll.bedId;
                    scheduledItem.pagingFlag = enroll.title;
                    // Both flags go through ToastUtils.parseBoolean on the raw text sent by the
                    // server.
                    scheduledItem.enabled = ToastUtils.parseBoolean(enroll.enabled);
                    scheduledItem.reminder = ToastUtils.parseBoolean(enroll.notificationsEnabled);
                    scheduledItem.startTime = enroll.startTime;
                    scheduledItem.scheduleType = enroll.endTime;
                    scheduledItem.lastEntryUtc = enroll.lastTime;
                    scheduledItem.historyCount = 0;
                    String count = enroll.count;
                    // historyCount stays 0 for a null or empty count; otherwise Integer.valueOf
                    // parses it, so "3" gives 3 and text that is not a number throws
                    // NumberFormatException out of receive.
                    if (count != null && !count.isEmpty()) {
                        scheduledItem.historyCount = Integer.valueOf(enroll.count);
                    }
                    String interval = enroll.interval;
                    // The same rule applies: "15" gives 15, and null or "" gives 0.
                    scheduledItem.scoreType = interval != null && !interval.isEmpty() ? Integer.valueOf(enroll.interval).intValue() : 0;
                    String note = enroll.note;
                    scheduledItem.intervalMinutes = note;
                    if (scheduledItem.id == null) {
                        scheduledItem.id = "";
                    }
                    if (scheduledItem.name == null) {
                        scheduledItem.name = "";
                    }
                    if (scheduledItem.description == null) {
                        scheduledItem.description = "";
                    }
                    if (scheduledItem.providerId == null) {
                        scheduledItem.providerId = "";
                    }
                    if (scheduledItem.sdId == null) {
                        scheduledItem.sdId = "";
                    }
                    if (scheduledItem.pagingFlag == null) {
                        scheduledItem.pagingFlag = "";
                    }
                    // The local `note` is tested here; it holds the same value just assigned to
                    // intervalMinutes, so the effect is the same.
                    if (note == null) {
                        scheduledItem.intervalMinutes = "";
                    }
                    arrayList.add(scheduledItem);
                }
                result = arrayList;
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
            }
            // The result stays null on failure, so the task receives either a list or a
            // ServerError, never both.
            if (this.activity != null) {
                new Handler(Looper.getMainLooper()).post(new ActionRunner(this, item, result, error, 4));
            } else {
                Logger2.warn("VSModule", "onCommandReceived:GetActiveDatasetsRS: WARN: no listener attached");
            }
        }
        else if (parsedMessage instanceof NList) {
            NList item = (NList) parsedMessage;
            ArrayList arrayList = null;
            ServerError error;
            if (item.isSuccess()) {
                arrayList = new ArrayList();
                for (StandardDataset dataset : (ArrayList<StandardDataset>) item.items) {
                    dataset.getClass();
                    ReminderSetting reminderSetting = new ReminderSetting();
                    reminderSetting.id = dataset.id;
                    reminderSetting.typeText = dataset.category;
                    reminderSetting.deletedUtc = dataset.code;
                    reminderSetting.name = dataset.name;
                    reminderSetting.description = dataset.description;
                    reminderSetting.intervalText = dataset.version;
                    reminderSetting.intervalValue = dataset.note;
                    reminderSetting.enabled = false;
                    String enabledText = dataset.enabledText;
                    if (enabledText != null && enabledText.equalsIgnoreCase("true")) {
                        reminderSetting.enabled = true;
                    }
                    String visibleText = dataset.visibleText;
                    if (visibleText != null) {
                        visibleText.equalsIgnoreCase("true");
                    }
                    reminderSetting.reminder = false;
                    String notifyText = dataset.notifyText;
                    if (notifyText != null && notifyText.equalsIgnoreCase("true")) {
                        reminderSetting.reminder = true;
                    }
                    String mandatoryText = dataset.mandatoryText;
                    if (mandatoryText != null) {
                        mandatoryText.equalsIgnoreCase("true");
                    }
                    String sharedText = dataset.sharedText;
                    if (sharedText != null) {
                        sharedText.equalsIgnoreCase("true");
                    }
                    // Every text field except the two flags is normalised from null to "".
                    if (reminderSetting.id == null) {
                        reminderSetting.id = "";
                    }
                    if (reminderSetting.deletedUtc == null) {
                        reminderSetting.deletedUtc = "";
                    }
                    if (reminderSetting.description == null) {
                        reminderSetting.description = "";
                    }
                    if (reminderSetting.typeText == null) {
                        reminderSetting.typeText = "";
                    }
                    if (reminderSetting.intervalText == null) {
                        reminderSetting.intervalText = "";
                    }
                    if (reminderSetting.intervalValue == null) {
                        reminderSetting.intervalValue = "";
                    }
                    if (reminderSetting.name == null) {
                        reminderSetting.name = "";
                    }
                    arrayList.add(reminderSetting);
                }
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
            }
            // On failure arrayList is still null and is posted with the error, so the listener
            // must not assume a list.
            if (this.activity != null) {
                new Handler(Looper.getMainLooper()).post(new VitalSignsDispatchTask(this, arrayList, error, 3));
            } else {
                Logger2.verbose("VSModule", "onCommandReceived:onVSGetAllDatasets: WARN: no listener attached");
            }
        }
        else if (parsedMessage instanceof EnableDatasetRecord) {
            // This record is forwarded to the screen unchanged, with no success check and no
            // conversion.
            EnableDatasetRecord item = (EnableDatasetRecord) parsedMessage;
            if (this.activity != null) {
                new Handler(Looper.getMainLooper()).post(new DispatchTask(6, this, item));
            } else {
                Logger2.verbose("VSModule", "onCommandReceived:onVSEnableDatasetComplete: WARN: no listener attached");
            }
        }
        else if (parsedMessage instanceof ValueList) {
            // Dataset items: each StandardDatasetItem becomes an Indicator, with its options
            // copied into indicator.optionList.
            ValueList item = (ValueList) parsedMessage;
            Object result = null;
            ServerError error;
            if (item.isSuccess()) {
                ArrayList arrayList = new ArrayList<>();
                for (StandardDatasetItem datasetItem : (ArrayList<StandardDatasetItem>) item.values) {
                    datasetItem.getClass();
                    Indicator indicator = new Indicator();
                    indicator.id = datasetItem.id;
                    indicator.name = datasetItem.name;
                    indicator.label = datasetItem.description;
                    indicator.defaultValue = datasetItem.unit;
                    indicator.upperLimit = datasetItem.minValue;
                    indicator.lowerLimit = datasetItem.maxValue;
                    indicator.defaultScore = datasetItem.typeCode;
                    indicator.scale = datasetItem.format;
                    indicator.unitText = datasetItem.canBeRequested;
                    indicator.sdId = datasetItem.groupId;
                    indicator.key = datasetItem.position;
                    indicator.scoreKey = datasetItem.scoreId;
                    indicator.note = datasetItem.formula;
                    indicator.displayText = datasetItem.defaultValue;
                    indicator.applyDefaults();
                    // Each option's four strings are copied across; id, name and value become ""
                    // when null, but type is left null if it was null.
                    for (PlainRecord option : (ArrayList<PlainRecord>) datasetItem.options) {
                        ArrayList optionList = indicator.optionList;
                        OptionEntry optionEntry = new OptionEntry();
                        String optionId = optionEntry.id = option.first;
                        String optionName = optionEntry.name = option.second;
                        String optionValue = optionEntry.value = option.third;
                        optionEntry.type = option.fourth;
                        if (optionId == null) {
                            optionEntry.id = "";
                        }
                        if (optionName == null) {
                            optionEntry.name = "";
                        }
                        if (optionValue == null) {
                            optionEntry.value = "";
                        }
                        optionList.add(optionEntry);
                    }
                    indicator.applyDefaults();
                    arrayList.add(indicator);
                }
                result = arrayList;
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
            }
            if (this.activity != null) {
                new Handler(Looper.getMainLooper()).post(new ActionRunner(this, item, result, error, 5));
            } else {
                Logger2.verbose("VSModule", "onCommandReceived:GetStandardItemsRS: WARN: no listener attached");
            }
        }
        else if (parsedMessage instanceof NewScoreRecord) {
            // Score result: colour, value and description are copied into a Style; on failure the
            // Style stays null and only the error is posted.
            NewScoreRecord item = (NewScoreRecord) parsedMessage;
            Style style = null;
            ServerError error;
            if (item.isSuccess()) {
                style = new Style();
                style.color = item.first;
                style.value = item.second;
                style.desc = item.description;
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
            }
            if (this.activity != null) {
                new Handler(Looper.getMainLooper()).post(new VitalSignsRecordTask(this, style, error, 0));
            } else {
                Logger2.verbose("VSModule", "onCommandReceived:CalculateScoreRS: WARN: no listener attached");
            }
        }
        else if (parsedMessage instanceof ThreeTextRecord) {
            // Same mapping as the NewScoreRecord branch above; only the number passed last to
            // VitalSignsRecordTask differs (1 instead of 0).
            ThreeTextRecord item = (ThreeTextRecord) parsedMessage;
            Style style = null;
            ServerError error;
            if (item.isSuccess()) {
                style = new Style();
                style.color = item.first;
                style.value = item.second;
                style.desc = item.description;
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
            }
            if (this.activity != null) {
                new Handler(Looper.getMainLooper()).post(new VitalSignsRecordTask(this, style, error, 1));
            } else {
                Logger2.verbose("VSModule", "onCommandReceived:CalculateScoreRS: WARN: no listener attached");
            }
        }
        else if (parsedMessage instanceof TextRecord) {
            TextRecord item = (TextRecord) parsedMessage;
            String datasetId = null;
            ServerError error;
            // Cleared before the success check, so the flag set by sendActualDatasets is released
            // whether the server accepted the datasets or not.
            this.busy = false;
            if (item.isSuccess()) {
                datasetId = item.text;
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
            }
            if (this.activity != null) {
                new Handler(Looper.getMainLooper()).post(new app.vitalsigns.dataset.DispatchTask(this, datasetId, error));
            } else {
                Logger2.verbose("VSModule", "onCommandReceived:AddActualDatasetRS: WARN: no listener attached");
            }
        }
        else if (parsedMessage instanceof ItemCollection) {
            ItemCollection item = (ItemCollection) parsedMessage;
            Object result = null;
            ServerError error;
            if (item.isSuccess()) {
                ItemCollection itemRecord = item;
                itemRecord.getClass();
                // The intervals (the rows: the items) and durations (the datasets and their scores)
                // lists are built here, so the listener always gets non-null lists when the reply
                // succeeds.
                Intervals itemListHolder = new Intervals(1);
                itemListHolder.intervals = new ArrayList();
                itemListHolder.durations = new ArrayList();
                // Each DetailRecord becomes a DisplayText whose four fields are never null: code,
                // label, unit and source each fall back to "".
                for (DetailRecord detailRecord : (ArrayList<DetailRecord>) itemRecord.groups) {
                    detailRecord.getClass();
                    DisplayText validationTriple = new DisplayText();
                    validationTriple.value = detailRecord.code == null ? "" : detailRecord.code;
                    validationTriple.prefix = detailRecord.label == null ? "" : detailRecord.label;
                    validationTriple.separator = detailRecord.unit == null ? "" : detailRecord.unit;
                    validationTriple.suffix = detailRecord.source == null ? "" : detailRecord.source;
                    itemListHolder.intervals.add(validationTriple);
                }
                // Each EditHolder becomes an ItemPair whose history and entry may each be null
                // independently, so the listener has to check both parts.
                for (EditHolder editHolder : (ArrayList<EditHolder>) itemRecord.pairs) {
                    editHolder.getClass();
                    ItemPair validationPair = new ItemPair();
                    validationPair.entry = null;
                    validationPair.history = null;
                    if (editHolder.value != null) {
                        Style history = new Style();
                        validationPair.history = history;
                        ValueHolder valueHolder = editHolder.value;
                        history.value = valueHolder.value;
                        history.desc = valueHolder.desc;
                        history.color = valueHolder.color;
                    } else {
                        validationPair.history = null;
                    }
                    ActualDatasetInfo datasetInfo = editHolder.source;
                    if (datasetInfo != null) {
                        validationPair.entry = datasetInfo.toModel();
                        // Each value is found by its row's label (the item's name and id).
                        validationPair.entry.entryIndex = new HashMap<>();
                        // Example: an entry named "HR" with id "12" is stored under "HR12"; if two
                        // entries produce the same key, the later one replaces the earlier in the
                        // map.
                        for (EntryDraft entry : (ArrayList<EntryDraft>) validationPair.entry.entries)
                            validationPair.entry.entryIndex.put(entry.name + entry.id, entry);
                    } else {
                        validationPair.entry = null;
                    }
                    itemListHolder.durations.add(validationPair);
                }
                result = itemListHolder;
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
            }
            if (this.activity != null) {
                new Handler(Looper.getMainLooper()).post(new app.vitalsigns.dataset.DispatchTask(this, result, 19, error));
            } else {
                Logger2.verbose("VSModule", "onCommandReceived:GetActualDatasetListRS: WARN: no listener attached");
            }
        }
        else if (parsedMessage instanceof AHolder) {
            AHolder item = (AHolder) parsedMessage;
            Object result = null;
            ServerError error;
            if (item.isSuccess()) {
                // The holder's own toModel conversion is passed on as is; the number 20, against
                // 19 above, is what separates this result in the shared DispatchTask.
                ItemGroup displayText = item.holder.toModel();
                error = null;
                result = displayText;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
            }
            if (this.activity != null) {
                new Handler(Looper.getMainLooper()).post(new app.vitalsigns.dataset.DispatchTask(this, result, 20, error));
            } else {
                Logger2.verbose("VSModule", "onCommandReceived:GetActualDatasetListRS: WARN: no listener attached");
            }
        }
        else if (parsedMessage instanceof NameRecord) {
            // Dataset added: the dataset id is removed from that patient's entries, and the
            // patient's notification is dropped once no entries remain; the patient id must be in
            // patientsByKey.
            NameRecord item = (NameRecord) parsedMessage;
            String patientId;
            Object result = null;
            ServerError error;
            if (item.isSuccess()) {
                patientId = item.first;
                String datasetId = item.second;
                ItemSet alarmPatientHolder = (ItemSet) this.patientsByKey.get(patientId);
                alarmPatientHolder.removeEntry(item.second);
                // Only the removal of the last entry removes the notification; a patient going
                // from 3 entries to 2 keeps it.
                if (alarmPatientHolder.entries.size() == 0) {
                    this.alarmNotifier.removeAndUpdate(alarmPatientHolder);
                }
                // Recounted before the post, so the badge is already current when the screen gets
                // the result.
                this.calculateAlarms();
                result = datasetId;
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
                patientId = null;
            }
            if (this.activity == null) {
                Logger2.verbose("VSModule", "onCommandReceived:ActualDatasetAddedRQ: WARN: no listener attached");
            } else {
                new Handler(Looper.getMainLooper()).post(new ActionRunner(this, patientId, result, error, 3));
            }
        }
        else if (parsedMessage instanceof ActualDatasetEditedRecord) {
            // Edited and deleted notices are passed through field by field, without touching
            // entries; on failure patientId and data are null and datasetId stays null.
            ActualDatasetEditedRecord item = (ActualDatasetEditedRecord) parsedMessage;
            String patientId;
            String datasetId = null;
            String data;
            ServerError error;
            if (item.isSuccess()) {
                patientId = item.first;
                datasetId = item.second;
                data = item.third;
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
                patientId = null;
                data = null;
            }
            if (this.activity == null) {
                Logger2.verbose("VSModule", "onCommandReceived:ActualDatasetEditedRQ: WARN: no listener attached");
            } else {
                new Handler(Looper.getMainLooper()).post(new ResourceTransferTask(this, patientId, datasetId, data, error, 0));
            }
        }
        else if (parsedMessage instanceof TripleRecord) {
            TripleRecord item = (TripleRecord) parsedMessage;
            String patientId;
            String datasetId = null;
            String data;
            ServerError error;
            if (item.isSuccess()) {
                patientId = item.first;
                datasetId = item.second;
                data = item.third;
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
                patientId = null;
                data = null;
            }
            if (this.activity == null) {
                Logger2.verbose("VSModule", "onCommandReceived:ActualDatasetDeletedRQ: WARN: no listener attached");
            } else {
                new Handler(Looper.getMainLooper()).post(new ResourceTransferTask(this, patientId, datasetId, data, error, 1));
            }
        }
        else if (parsedMessage instanceof ListRecord) {
            // Expired datasets: each one adds an entry to its patient. addAndNotify is called only
            // on a change from zero entries to some; for example 0 to 1 notifies with count 1,
            // while 2 to 3 makes no call here.
            ListRecord item = (ListRecord) parsedMessage;
            boolean success = item.isSuccess();
            ArrayList arrayList = item.items;
            ServerError error = null;
            if (success) {
                for (ExpiredDataset expiredDataset : (ArrayList<ExpiredDataset>) arrayList) {
                    ItemSet alarmPatientHolder2 = (ItemSet) this.patientsByKey.get(expiredDataset.patientId);
                    int i = alarmPatientHolder2.entries.size();
                    alarmPatientHolder2.addEntry(expiredDataset.adeId);
                    if (i == 0) {
                        ArrayList entries = alarmPatientHolder2.entries;
                        // The size is checked again after addEntry instead of being assumed to
                        // have grown.
                        if (entries.size() > 0) {
                            this.alarmNotifier.addAndNotify(alarmPatientHolder2, this.getAlarmText(alarmPatientHolder2.item), entries.size());
                        }
                    }
                }
                this.calculateAlarms();
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
            }
            if (this.activity == null) {
                Logger2.verbose("VSModule", "onCommandReceived:ActualDatasetEditedRQ: WARN: no listener attached");
            } else {
                // The raw ExpiredDataset list is forwarded unconverted, the same object that was
                // just walked.
                new Handler(Looper.getMainLooper()).post(new VitalSignsDispatchTask(this, arrayList, error, 0));
            }
        }
        else if (parsedMessage instanceof ReminderList) {
            // Reminders reply: there is no failure branch and nothing is posted for the listener's
            // data; on success each expired dataset adds an entry and refreshes that patient's
            // notification.
            ReminderList item = (ReminderList) parsedMessage;
            if (item.isSuccess()) {
                boolean notified = false;
                for (ExpiredDataset expiredDataset : (ArrayList<ExpiredDataset>) item.items) {
                    ItemSet alarmPatientHolder3 = (ItemSet) this.patientsByKey.get(expiredDataset.patientId);
                    alarmPatientHolder3.addEntry(expiredDataset.adeId);
                    String alarmText = this.getAlarmText(alarmPatientHolder3.item);
                    // An empty text comes back from getAlarmText when the service is missing; such
                    // a patient still keeps its entry but gets no notification.
                    if (!alarmText.isEmpty()) {
                        if (this.alarmNotifier.addNotification(alarmPatientHolder3, alarmText, alarmPatientHolder3.entries.size())) {
                            notified = true;
                        }
                    } else {
                        Logger2.warn("VSModule", "onCommandReceived:GetRemindersRS: WARN: strMessage is empty!");
                    }
                }

                // refreshNotification runs once after the loop, and only if at least one
                // addNotification call returned true.
                if (notified) {
                    this.alarmNotifier.refreshNotification();
                }

                this.calculateAlarms();
                // Posted even when no activity is attached, unlike the other branches.
                new Handler(Looper.getMainLooper()).post(new TaskRunner(12, this));
            }
        }
        else if (parsedMessage instanceof EditActualDatasetRecord) {
            // Edit result carries only success or error; VitalSignsCallTask gets kind 0 here and 1
            // in the EmptyRecord branch below.
            EditActualDatasetRecord item = (EditActualDatasetRecord) parsedMessage;
            ServerError error = null;
            if (!item.isSuccess()) {
                error = new ServerError(item.errorCode, item.errorMessage);
            }
            if (this.activity == null) {
                Logger2.verbose("VSModule", "onCommandReceived:EditActualDatasetRS: WARN: no listener attached");
            } else {
                new Handler(Looper.getMainLooper()).post(new VitalSignsCallTask(this, error, 0));
            }
        }
        else if (parsedMessage instanceof EmptyRecord) {
            EmptyRecord item = (EmptyRecord) parsedMessage;
            ServerError error = null;
            if (!item.isSuccess()) {
                error = new ServerError(item.errorCode, item.errorMessage);
            }
            if (this.activity == null) {
                Logger2.verbose("VSModule", "onCommandReceived:AddActualDatasetRS: WARN: no listener attached");
            } else {
                new Handler(Looper.getMainLooper()).post(new VitalSignsCallTask(this, error, 1));
            }
        }
        else if (parsedMessage instanceof ToolHolder) {
            // Notification state of one reminder: enabled and active adds the reminder id to the
            // entries, while either inactive or disabled removes it. Each success path then
            // recounts with calculateAlarms.
            ToolHolder item = (ToolHolder) parsedMessage;
            String patientId;
            String datasetId = null;
            String reminderId;
            String enabledText;
            String activeText;
            ServerError error;
            if (!item.isSuccess()) {
                error = new ServerError(item.errorCode, item.errorMessage);
                patientId = null;
                reminderId = null;
                enabledText = null;
                activeText = null;
            } else {
                Tools tool = item.tool;
                patientId = tool.patientId;
                datasetId = tool.datasetId;
                reminderId = tool.reminderId;
                enabledText = tool.enabledText;
                activeText = tool.activeText;
                boolean reminderEnabled = ToastUtils.parseBoolean(enabledText);
                boolean reminderActive = ToastUtils.parseBoolean(activeText);
                if (reminderEnabled) {
                    ItemSet patient = (ItemSet) this.patientsByKey.get(patientId);
                    if (reminderActive) {
                        int entryCount = patient.entries.size();
                        patient.addEntry(reminderId);
                        // As in the ListRecord branch, a new notification is raised only when the
                        // patient had no entries before this reminder.
                        if (entryCount == 0) {
                            ArrayList entries = patient.entries;
                            if (entries.size() > 0) {
                                this.alarmNotifier.addAndNotify(patient, this.getAlarmText(patient.item), entries.size());
                            }
                        }
                    } else {
                        patient.removeEntry(reminderId);
                        // Removing the last entry removes the notification; otherwise the existing
                        // one stays.
                        if (patient.entries.size() == 0) {
                            this.alarmNotifier.removeAndUpdate(patient);
                        }
                    }
                    this.calculateAlarms();
                } else {
                    ItemSet patient = (ItemSet) this.patientsByKey.get(patientId);
                    patient.removeEntry(reminderId);
                    if (patient.entries.size() == 0) {
                        this.alarmNotifier.removeAndUpdate(patient);
                    }
                    this.calculateAlarms();
                }
                error = null;
            }
            if (this.activity == null) {
                Logger2.verbose("VSModule", "onCommandReceived:EnableDatasetNotificationRQ: WARN: no listener attached");
            } else {
                new Handler(Looper.getMainLooper()).post(new VitalSignsQueryTask(this, patientId, datasetId, reminderId, enabledText, activeText, error, 0));
            }
        }
        else if (parsedMessage instanceof EntryList) {
            EntryList item = (EntryList) parsedMessage;
            // Created before the success check, so the listener always gets a list, which is empty
            // on failure.
            ArrayList arrayList = new ArrayList();
            ServerError error = null;
            if (item.isSuccess()) {
                for (MediaRecord itemStruct : (ArrayList<MediaRecord>) item.entries) {
                    // Each MediaRecord's id, name and location are copied into a MediaItem built
                    // with the argument 1.
                    MediaItem medValidationItem = new MediaItem(1);
                    medValidationItem.mediaId = itemStruct.id;
                    medValidationItem.filename = itemStruct.name;
                    medValidationItem.location = itemStruct.location;
                    arrayList.add(medValidationItem);
                }
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
            }
            if (this.activity == null) {
                Logger2.verbose("VSModule", "onCommandReceived:GetMediasRS: WARN: no listener attached");
            } else {
                new Handler(Looper.getMainLooper()).post(new VitalSignsDispatchTask(this, arrayList, error, 1));
            }
        }
        else if (parsedMessage instanceof ParameterValueRecord) {
            // Parameter value: the fields are passed through, with resultCode turned into text by
            // String.valueOf; on failure every field is null because value starts as null.
            ParameterValueRecord item = (ParameterValueRecord) parsedMessage;
            String patientId;
            String resultCode;
            String itemId;
            ServerError error;
            String unit;
            String bedId;
            String value = null;
            String datasetId;
            if (item.isSuccess()) {
                patientId = item.patientId;
                resultCode = String.valueOf(item.resultCode);
                unit = item.unit;
                bedId = item.bedId;
                value = item.value;
                itemId = item.itemId;
                datasetId = item.datasetId;
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
                patientId = null;
                datasetId = null;
                itemId = null;
                bedId = null;
                unit = null;
                resultCode = null;
            }
            if (this.activity == null) {
                Logger2.verbose("VSModule", "onCommandReceived:GetParameterValueRS: WARN: no listener attached");
            } else {
                new Handler(Looper.getMainLooper()).post(new ParameterValueTask(this, patientId, datasetId, itemId, bedId, value, unit, resultCode, error));
            }
        }
        else if (parsedMessage instanceof SubItemFromParameterRecord) {
            // Sub-item, value, four-field and score replies all share VitalSignsQueryTask with
            // kinds 1 to 4; the arguments go in the order patient, bed, sub-item or score id, item
            // id, result code.
            SubItemFromParameterRecord item = (SubItemFromParameterRecord) parsedMessage;
            String patientId;
            String resultCode = null;
            String bedId;
            String itemId;
            String subItemId;
            ServerError error;
            if (item.isSuccess()) {
                patientId = item.patientId;
                resultCode = String.valueOf(item.resultCode);
                itemId = item.itemId;
                bedId = item.bedId;
                subItemId = item.subItemId;
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
                patientId = null;
                bedId = null;
                subItemId = null;
                itemId = null;
            }
            if (this.activity == null) {
                Logger2.verbose("VSModule", "onCommandReceived:GetSubItemFromParameterRS: WARN: no listener attached");
            } else {
                new Handler(Looper.getMainLooper()).post(new VitalSignsQueryTask(this, patientId, bedId, subItemId, itemId, resultCode, error, 1));
            }
        }
        else if (parsedMessage instanceof SubItemFromValueRecord) {
            SubItemFromValueRecord item = (SubItemFromValueRecord) parsedMessage;
            String patientId;
            String bedId = null;
            String itemId;
            String subItemId;
            String resultCode;
            ServerError error;
            if (item.isSuccess()) {
                patientId = item.patientId;
                resultCode = String.valueOf(item.resultCode);
                itemId = item.itemId;
                bedId = item.bedId;
                subItemId = item.subItemId;
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
                resultCode = null;
                patientId = null;
                subItemId = null;
                itemId = null;
            }
            if (this.activity == null) {
                Logger2.verbose("VSModule", "onCommandReceived:GetSubItemFromValueRS: WARN: no listener attached");
            } else {
                new Handler(Looper.getMainLooper()).post(new VitalSignsQueryTask(this, patientId, bedId, subItemId, itemId, resultCode, error, 2));
            }
        }
        else if (parsedMessage instanceof FourRecord) {
            FourRecord item = (FourRecord) parsedMessage;
            String patientId;
            // bedId starts as null and is assigned only on success, like the other ids.
            String bedId = null;
            String itemId;
            String subItemId;
            String resultCode;
            ServerError error;
            if (item.isSuccess()) {
                patientId = item.first;
                resultCode = String.valueOf(item.code);
                itemId = item.second;
                bedId = item.third;
                subItemId = item.fourth;
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
                resultCode = null;
                patientId = null;
                subItemId = null;
                itemId = null;
            }
            if (this.activity == null) {
                Logger2.verbose("VSModule", "onCommandReceived:GetSubItemFromValueRS: WARN: no listener attached");
            } else {
                new Handler(Looper.getMainLooper()).post(new VitalSignsQueryTask(this, patientId, bedId, subItemId, itemId, resultCode, error, 3));
            }
        }
        else if (parsedMessage instanceof ScoreValueRecord) {
            ScoreValueRecord item = (ScoreValueRecord) parsedMessage;
            String patientId;
            String resultCode = null;
            String bedId;
            String itemId;
            String scoreId;
            ServerError error;
            if (item.isSuccess()) {
                patientId = item.patientId;
                resultCode = String.valueOf(item.resultCode);
                itemId = item.itemId;
                bedId = item.bedId;
                scoreId = item.scoreId;
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
                patientId = null;
                bedId = null;
                scoreId = null;
                itemId = null;
            }
            if (this.activity == null) {
                Logger2.verbose("VSModule", "onCommandReceived:GetScoreValueRS: WARN: no listener attached");
            } else {
                new Handler(Looper.getMainLooper()).post(new VitalSignsQueryTask(this, patientId, bedId, scoreId, itemId, resultCode, error, 4));
            }
        }
        else if (parsedMessage instanceof LList) {
            // Each DatasetItem is run through clone() before being listed, so the posted list is
            // not the reply's own list object.
            LList item = (LList) parsedMessage;
            ArrayList arrayList = null;
            ServerError error;
            if (item.isSuccess()) {
                arrayList = new ArrayList<>();
                for (DatasetItem datasetItem : (ArrayList<DatasetItem>) item.items) {
                    arrayList.add(datasetItem.clone());
                }
                error = null;
            } else {
                error = new ServerError(item.errorCode, item.errorMessage);
            }
            if (this.activity == null) {
                Logger2.verbose("VSModule", "onCommandReceived:onVSGetAllDatasetParameters: WARN: no listener attached");
            } else {
                new Handler(Looper.getMainLooper()).post(new VitalSignsDispatchTask(this, arrayList, error, 2));
            }
        }
        else {
            // No reply type matched, so false is returned.
            b = false;
        }
        return b;
    }

    @Override
    public final String getDomainItemIdentifier(final DomainItem domainItem) {
        if (domainItem.hasPatient()) {
            return domainItem.patient.id;
        }
        return null;
    }

    @Override
    public final boolean isVisibleFor(final DomainItem domainItem) {
        // The module shows only items that carry a patient.
        return domainItem.hasPatient();
    }

    @Override
    public final void updateItem(final DomainItem domainItem) {
        // The selection is wrapped in a new ItemSet, not the one kept in `patients`, so
        // calculateAlarms finds the selected patient by comparing patient ids.
        if (domainItem.hasPatient()) {
            DomainItemContainer itemSet = new ItemSet();
            itemSet.item = domainItem;
            this.selectedItem = itemSet;
        }
        else {
            this.selectedItem = null;
        }
        this.calculateAlarms();
    }

    @Override
    public final void onBack() {
        // Recounts before the base class handles the back step.
        this.calculateAlarms();
        super.onBack();
    }

    @Override
    public final void showItem(DomainItem domainItem) {
        Logger2.verbose("VSModule", String.format("onDomainItemDeselected: domainItem=%s", domainItem));
        // The base class updates the shown item first, then the badge is recounted.
        super.showItem(domainItem);
        this.calculateAlarms();
    }

    @Override
    public final void onNext() {
        // Does nothing when no user is logged in; otherwise it rebuilds the patients, asks again
        // for reminders and recounts before moving on.
        if (this.isUserLoggedIn()) {
            this.initVSPatientsList();
            ((DGMService) this.serviceHolder.holder).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule><DestinationModule>VitalSignsManager</DestinationModule><Command>GetReminders_RQ</Command><Body /></MobileMessage>");
            this.calculateAlarms();
            this.updateAlarmNotifications();
            super.onNext();
        }
    }

    @Override
    public final void updateWidget() {
        Logger2.verbose("VSModule", "updateWidget");
        DGMWidgetManager.getInstance(this.getContext()).sendModuleUpdate(this);
    }

    @Override
    public final void onItemsLoaded(final ArrayList list) {
        Locale locale = Locale.getDefault();
        ArrayList patientList = this.patients;
        Logger2.verbose("VSModule", String.format(locale, "onMyPatientsBedDataChanged: marrPatients size: %d, arr=%s", new Object[]{patientList.size(), list}));
        boolean removed = false;
        boolean added = false;
        for (BedInfo bedInfo : (ArrayList<BedInfo>) list) {
            for (ItemSet patientHolder : (ArrayList<ItemSet>) patientList) {
                if (bedInfo.id.equalsIgnoreCase(patientHolder.getBedId())) {
                    if (((DGMService) this.serviceHolder.holder).isAllowedByFilter(bedInfo)) {
                        if (patientHolder.entries.size() > 0 && this.alarmNotifier.addNotification(patientHolder, this.getAlarmText(patientHolder.item), patientHolder.entries.size())) {
                            added = true;
                        }
                        break;
                    }
                    if (patientHolder.entries.size() > 0 && this.alarmNotifier.removeNotification(patientHolder)) {
                        removed = true;
                    }
                    break;
                }
            }
        }
        // A refresh covers both additions and removals, so updateNotification runs only when
        // something was removed and nothing was added.
        if (added) {
            this.alarmNotifier.refreshNotification();
        }
        else if (removed) {
            this.alarmNotifier.updateNotification();
        }
    }

    @Override
    public final void onActiveChanged(final boolean state) {
        // The widget is marked unreliable whenever the module is inactive; it then shows the
        // inactive text instead of the counts.
        DGMWidgetManager.getInstance(this.getContext()).setSystemUnreliable(!state);
        if (state) {
            this.updateWidget();
        }
        else {
            DGMWidgetManager.getInstance(this.getContext()).broadcastToAllWidgets(this.getContext().getString(R.string.widget_vs_inactive));
        }
    }

    @Override
    public final void onActivated() {
        // Runs the rebuild that onRefreshed deferred, then clears the flag so onDeactivated does
        // not repeat it.
        if (this.pendingRefresh) {
            this.updateAlarmNotifications();
            this.calculateAlarms();
            this.pendingRefresh = false;
        }
    }

    @Override
    public final void onDeactivated() {
        // Same deferred rebuild as onActivated; whichever of the two runs first does the work.
        if (this.pendingRefresh) {
            this.updateAlarmNotifications();
            this.calculateAlarms();
            this.pendingRefresh = false;
        }
    }

    @Override
    public final void onRefreshed() {
        // Notifications are cleared at once, and their rebuild waits for the next activation
        // change.
        this.onReset();
        this.pendingRefresh = true;
    }

    @Override
    public final void onDataUpdated(final PropertyEntry PropertyEntry) {
    }

    /**
     * Recomputes each patient's title and the module's status, label and pendingStatus. Without a
     * pending domain item it counts every visible patient; for example 2, 0 and 3 entries give
     * titles "2", "" and "3", status 2 and the plural label filled with 5 entries and 2 patients.
     * With a pending item only the selected patient sets the status. A NullPointerException
     * anywhere is logged and ends the pass without updating the badge.
     */
    public final void calculateAlarms() {
        // Reset first because the second mode below adds every patient's entries into this field.
        this.pendingStatus = 0;

        final DomainModule domainModule = (DomainModule) this.serviceHolder.getModule("Domain");
        final DGMService dGMService = (DGMService) this.serviceHolder.holder;

        try {
            if (domainModule == null || !domainModule.hasPendingItem()) {
                int currentCount = 0;
                int pendingStatus = 0;
                for (ItemSet itemSet : (ArrayList<ItemSet>) this.patients) {
                    // The patient filter applies only when the service's "my patients" option is
                    // on; beds assigned to this user are always counted.
                    if (dGMService != null && dGMService.getMyPatientOptionStatus().isEnabled()) {
                        BedInfo bed = itemSet.item.bed;
                        if (!bed.isAssignedToMe()) {
                            // patients outside the selected "my patients" filter get no badge
                            boolean hidden;
                            // By ordinal of the filter target: 2 keeps unassigned beds, 3 keeps
                            // disconnected beds, 4 keeps beds that are either; any other value
                            // hides every bed not assigned to this user.
                            switch (((PatientFilter) dGMService.getMyPatientsMode().getTarget()).ordinal()) {
                                case 2:
                                    hidden = !bed.isUnassigned();
                                    break;
                                case 3:
                                    hidden = !bed.isDisconnected();
                                    break;
                                case 4:
                                    hidden = !bed.isUnassigned() && !bed.isDisconnected();
                                    break;
                                default:
                                    hidden = true;
                                    break;
                            }
                            if (hidden) {
                                // Hidden patients get an empty title and add nothing to either
                                // count.
                                itemSet.title = "";
                                continue;
                            }
                        }
                    }
                    int reminderCount = itemSet.entries.size();
                    if (reminderCount > 0) {
                        pendingStatus += reminderCount;
                        currentCount++;
                        itemSet.title = "" + reminderCount;
                        continue;
                    }
                    itemSet.title = "";
                }
                // The status is the number of patients with entries, not the number of entries.
                this.setStatus(currentCount);
                int status = this.currentStatus;
                if (status > 0) {
                    // A status of exactly 1 selects the singular label; both labels are formatted
                    // with the entry total first and the patient count second.
                    if (status == 1) {
                        this.setLabel(String.format(dGMService.getString(R.string.misc_label_vs_alarms_single), pendingStatus, currentCount));
                    } else {
                        this.setLabel(String.format(dGMService.getString(R.string.misc_label_vs_alarms_plural), pendingStatus, currentCount));
                    }
                } else {
                    this.setLabel(dGMService.getString(R.string.misc_label_vs_noalarms));
                }
                this.pendingStatus = pendingStatus;
                dGMService.notifyModuleBadgesUpdated();
                this.updateWidget();
                return;
            }
            // When nothing is selected, this mode returns with the label, badge and widget left
            // untouched.
            if (!this.hasSelectedItem()) {
                return;
            }
            boolean containsPatient = false;
            int pendingStatus = 0;
            int currentCount = 0;
            for (ItemSet itemSet : (ArrayList<ItemSet>) this.patients) {
                boolean hasPatient = itemSet.item.hasPatient();
                ArrayList arrayList = itemSet.entries;
                // Only patients whose id matches the selection, ignoring case, set the status, so
                // with one match the status is 0 or 1.
                if (hasPatient && itemSet.item.patient.id.equalsIgnoreCase(this.selectedItem.item.patient.id)) {
                    int size = arrayList.size();
                    if (size > 0) {
                        pendingStatus += size;
                        currentCount++;
                    }
                    this.setStatus(currentCount);
                    int status = this.currentStatus;
                    if (status > 0) {
                        if (status == 1) {
                            this.setLabel(String.format(dGMService.getString(R.string.misc_label_vs_alarms_single), pendingStatus, currentCount));
                        } else {
                            this.setLabel(String.format(dGMService.getString(R.string.misc_label_vs_alarms_plural), pendingStatus, currentCount));
                        }
                    } else {
                        this.setLabel(dGMService.getString(R.string.misc_label_vs_noalarms));
                    }
                    containsPatient = true;
                }
                // Every patient's entries are added to pendingStatus, not only those of the
                // selected patient.
                this.pendingStatus += arrayList.size();
            }
            Logger2.verbose("VSModule", "calculateAlarms: patient found in domain: " + containsPatient);
            if (containsPatient) {
                dGMService.notifyModuleBadgesUpdated();
                this.updateWidget();
                return;
            }
            // The selected patient is not among `patients`, so the status drops to 0 with the "no
            // visible patients" label.
            this.setStatus(0);
            this.setLabel(dGMService.getString(R.string.misc_label_vs_novisible_patients));
            dGMService.notifyModuleBadgesUpdated();
            this.updateWidget();
        }
        catch (NullPointerException ex) {
            ViewUtils.logError("calculateAlarms: ERR! ", ex.getMessage(), "VSModule");
        }
    }

    /**
     * addNotification is called for every patient, including those whose entry count is 0, and
     * refreshNotification runs once if any call returned true.
     */
    public final void updateAlarmNotifications() {
        boolean changed = false;
        for (ItemSet alarmPatientHolder : (ArrayList<ItemSet>) this.patients) {
            boolean addNotification = this.alarmNotifier.addNotification(alarmPatientHolder, this.getAlarmText(alarmPatientHolder.item), alarmPatientHolder.entries.size());
            changed = (addNotification || changed);
        }
        if (changed) {
            this.alarmNotifier.refreshNotification();
        }
    }

    public final void clearOldCache() {
        // While the policy reports busy, nothing is checked or recorded.
        if (this.cacheCleanGate.busy) {
            return;
        }
        CacheState cache = this.cacheState;
        // shouldClear decides from the last clear time and the two intervals; when it returns
        // true, the current time is stored in seconds and persisted.
        if (this.cacheCleanGate.shouldClear(cache.lastCacheClear, cache.cacheCleanCheckSeconds, cache.cacheReferenceSeconds)) {
            this.cacheState.lastCacheClear = System.currentTimeMillis() / 1000L;
            CacheState cache2 = this.cacheState;
            SharedPreferences.Editor edit = cache2.preferences.edit();
            edit.putLong("last_cache_clear", cache2.lastCacheClear);
            // apply writes the preference in the background, and the in-memory value set just
            // above is already current.
            edit.apply();
        }
    }

    /**
     * Fills the display-item string resource with the bed name; it returns "" when the service is
     * missing, which the ReminderList branch treats as having no text.
     */
    public final String getAlarmText(final DomainItem domainItem) {
        final DGMService dgmService = (DGMService) this.serviceHolder.holder;
        if (dgmService != null) {
            return String.format(dgmService.getString(R.string.module_vitalsigns_displayitem), new Object[]{domainItem.getBedName()});
        }
        Logger2.warn("VSModule", String.format("getAlarmText: WARN: missing service reference! domainItem=%s", domainItem));
        return "";
    }

    public final void initVSPatientsList() {
        Logger2.verbose("VSModule", "initVSPatientsList");
        // The map and notifications are cleared and the receiver is registered before the list is
        // refilled, so no notification is left pointing at an old ItemSet.
        this.patientsByKey.clear();

        SwipeNotifier swipeNotifier = alarmNotifier;
        swipeNotifier.clearNotifications();
        swipeNotifier.createReceiver();

        ArrayList arrayList = this.patients;
        arrayList.clear();

        // The Domain module is used without a null check, so it must be registered before this
        // runs.
        Iterator iterator = ((ArrayList<DomainItem>) ((DomainModule) this.serviceHolder.getModule("Domain")).buildDomainItems(true)).iterator();
        while (iterator.hasNext()) {
            DomainItem domainItem = (DomainItem) iterator.next();
            DomainItemContainer itemSet = new ItemSet();
            itemSet.item = domainItem;
            // Items without a patient are skipped; if a patient id appears twice, both stay in the
            // list but the map keeps only the later one.
            if (domainItem.hasPatient()) {
                arrayList.add(itemSet);
                this.patientsByKey.put(itemSet.item.patient.id, itemSet);
            }
        }
    }

    /**
     * Sends the added and edited items of one dataset in a single message, then sets busy until
     * the TextRecord reply clears it. In both lists an item is skipped when its defaultScore is
     * "99", or when both displayText and rangeText are null or empty; for example, displayText ""
     * with rangeText "5" is still sent. defaultScore must be non-null.
     */
    public final void sendActualDatasets(ArrayList additions, ArrayList editions, String itemID) {
        DGMService dgmService = (DGMService) this.serviceHolder.holder;

        EditDatasetMessage editMessage = new EditDatasetMessage();
        editMessage.items = null;
        editMessage.editedItems = null;
        editMessage.adeId = itemID;
        // newInterval is always sent as "0".
        editMessage.newInterval = "0";
        editMessage.items = new ArrayList();

        for (Indicator indicator : (ArrayList<Indicator>) additions) {
            if (indicator.defaultScore.equalsIgnoreCase("99")) {
                continue;
            }

            String value = indicator.displayText;
            if (value == null || value.isEmpty()) {
                String textValue = indicator.rangeText;
                if (textValue == null || textValue.isEmpty()) {
                    continue;
                }
            }
            editMessage.items.add(indicator);
        }

        editMessage.editedItems = new ArrayList();
        for (Indicator item : (ArrayList<Indicator>) editions) {
            if (item.defaultScore.equalsIgnoreCase("99")) {
                continue;
            }

            String value = item.displayText;
            if (value == null || value.isEmpty()) {
                String textValue = item.rangeText;
                if (textValue == null || textValue.isEmpty()) {
                    continue;
                }
            }
            editMessage.editedItems.add(item);
        }

        this.busy = true;
        dgmService.sendMessageAsync(editMessage.toXml());
    }

    public final void requestMedias(String id) {
        DGMService service = (DGMService) this.serviceHolder.holder;
        // The id is XML-escaped before it is placed in the ID element, so markup characters cannot
        // break the message.
        service.sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule><DestinationModule>VitalSignsManager</DestinationModule><Command>GetMedias_RQ</Command><Body><ID>" + escapeXml(id) + "</ID></Body></MobileMessage>");
    }

    @Override
    public final void onReset() {
        // Only the notifications are cleared; the entries and lists are kept.
        this.alarmNotifier.clearNotifications();
    }

    /**
     * Sends the measurements of a patient with CalculateScoreMessage kind 2. Type 15 is skipped;
     * type 6 is always sent, with an empty value replaced by "0"; optional measurements are sent
     * only with a value; all others are always sent. The "0" is written into the caller's
     * Measurement object itself.
     */
    public final void sendEditedDatasets(final String patientId, final ArrayList arrList) {
        final DGMService dgmService = (DGMService) this.serviceHolder.holder;
        final CalculateScoreMessage itemListMessage = new CalculateScoreMessage(2);
        itemListMessage.items = null;
        itemListMessage.id = patientId;
        itemListMessage.items = new ArrayList();
        for (final Measurement measurement : (ArrayList<Measurement>) arrList) {
            if (ViewUtils.typeOf(measurement.typeCode) == 15) {
                continue;
            }
            if (ViewUtils.typeOf(measurement.typeCode) == 6) {
                final String value = measurement.value;
                if (value == null || value.isEmpty()) {
                    measurement.value = "0";
                }
                itemListMessage.items.add(measurement);
                continue;
            }
            if (measurement.isOptional()) {
                final String value = measurement.value;
                if (value != null && !value.isEmpty()) {
                    itemListMessage.items.add(measurement);
                }
                continue;
            }
            itemListMessage.items.add(measurement);
        }
        dgmService.sendMessageAsync(itemListMessage.toXml());
    }

    /**
     * Every indicator is sent without filtering, under the patient id, with message kind 0.
     */
    public final void sendAddedDatasets(final String patientId, final ArrayList arrList) {
        final DGMService dgmService = (DGMService) this.serviceHolder.holder;
        final CalculateScoreMessage itemListMessage = new CalculateScoreMessage(0);
        itemListMessage.items = null;
        itemListMessage.id = patientId;
        itemListMessage.items = new ArrayList();
        for (final Indicator indicator : (ArrayList<Indicator>) arrList) {
            itemListMessage.items.add(indicator);
        }
        dgmService.sendMessageAsync(itemListMessage.toXml());
    }

    /**
     * Every indicator is sent without filtering, under the dataset id rather than a patient id,
     * with message kind 1.
     */
    public final void sendDeletedDatasets(final String datasetId, final ArrayList arrList) {
        final DGMService dgmService = (DGMService) this.serviceHolder.holder;
        final CalculateScoreMessage itemListMessage = new CalculateScoreMessage(1);
        itemListMessage.items = null;
        itemListMessage.id = datasetId;
        itemListMessage.items = new ArrayList();
        for (final Indicator indicator : (ArrayList<Indicator>) arrList) {
            itemListMessage.items.add(indicator);
        }
        dgmService.sendMessageAsync(itemListMessage.toXml());
    }

    public final void requestParameterValue(final String patientID, final String bedID, final String itemID) {
        // The three ids are logged unescaped but XML-escaped in the message; a null id becomes the
        // text "null" in its element.
        Logger2.verbose("VSModule", "requestParameterValue: GetParameterValueRQ: patientID=" + patientID + ", bedID=" + bedID + ", datasetItemID=" + itemID);
        ((DGMService) this.serviceHolder.holder).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule><DestinationModule>VitalSignsManager</DestinationModule><Command>GetParameterValue_RQ</Command><Body><GetValue><si_ID>" + escapeXml(itemID) + "</si_ID><PatientID>" + escapeXml(patientID) + "</PatientID><BedID>" + escapeXml(bedID) + "</BedID></GetValue></Body></MobileMessage>");
    }

    public final void requestScoreValue(final String patientID, final String bedID, final String itemID) {
        Logger2.verbose("VSModule", "requestScoreValue");
        ((DGMService) this.serviceHolder.holder).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule><DestinationModule>VitalSignsManager</DestinationModule><Command>GetScoreValue_RQ</Command><Body><GetValue><si_ID>" + escapeXml(itemID) + "</si_ID><PatientID>" + escapeXml(patientID) + "</PatientID><BedID>" + escapeXml(bedID) + "</BedID></GetValue></Body></MobileMessage>");
    }

    /**
     * Same message layout as requestParameterValue and requestScoreValue; only the command name
     * differs.
     */
    public final void requestSubItemFromParameter(final String patientID, final String bedID, final String itemID) {
        ((DGMService) this.serviceHolder.holder).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule><DestinationModule>VitalSignsManager</DestinationModule><Command>GetSubItemFromParameter_RQ</Command><Body><GetValue><si_ID>" + escapeXml(itemID) + "</si_ID><PatientID>" + escapeXml(patientID) + "</PatientID><BedID>" + escapeXml(bedID) + "</BedID></GetValue></Body></MobileMessage>");
    }

    // Escapes XML markup characters; null is passed through so concatenation still yields "null"
    private static String escapeXml(final String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
