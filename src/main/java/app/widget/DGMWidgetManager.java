/*
 * Keeps the app's home-screen widgets in step with its modules. A lazily created singleton maps
 * each module name to one widget id, with 0 meaning no widget. init fills that map from the
 * widgetProviders table and the ids AppWidgetManager reports. Modules call sendModuleUpdate, which
 * turns a module's state into a label, a bed list and a power state, and usually passes them to
 * sendWidgetBroadcast. That method resolves the provider class and sends an
 * APPWIDGET_ONDATA_CHANGE broadcast with extras for that provider. Clicks come back through
 * onWidgetClicked as a VIEW intent naming the module, and requestDataUpdate re-reads widget ids
 * before starting DGMService.
 */
package app.widget;

import app.dialog.ContextHolderBase;

import app.archive.Logger2;

import app.modules2.ModuleBase;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorsaza.app.digistatmobile.DGMApp;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.communication.CommunicationModule;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.modules.vitals.VTModule;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSModule;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.app.digistatmobile.widget.base.DGMAppWidgetProvider;
import com.dorsaza.app.digistatmobile.widget.scm.GridWidgetItem;
import com.dorsaza.app.digistatmobile.widget.scm.GridWidgetProvider;
import com.dorsaza.app.digistatmobile.widget.user.LoginWidgetProvider;
import com.dorsaza.app.digistatmobile.widget.vitals.VSWidgetProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import device.Bed;
import device.PowerState;

import app.notification4.NotificationHelper;

import utils.ToastUtils;

import settings.QuareriaSettings;

public final class DGMWidgetManager extends ContextHolderBase {
    /**
     * Shared singleton, created and initialised only by getInstance; it stays null while
     * getInstance is called with a null context.
     */
    public static DGMWidgetManager instance;
    /**
     * Copied from UserModule.isStartTimePending in sendModuleUpdate and sent as the
     * ".Widget_isUserLogged" extra in the login widget broadcasts.
     */
    public boolean userLogged = false;

    /**
     * Single-item list that initData replaces on each call.
     */
    public final ArrayList<GridWidgetItem> gridItems = new ArrayList<>();
    /**
     * Module name to widget id; 0 means no widget is bound, and every send path returns early on
     * 0. init resets each known module to 0 before looking ids up again.
     */
    public final HashMap<String, Integer> widgetIdsByModule = new HashMap<>();
    public final HashMap<String, Boolean> initializedMap = new HashMap<>();
    /**
     * Keyed by a provider's simple class name; read only through getModuleLabel.
     */
    public final HashMap<String, String> moduleLabels = new HashMap<>();

    /**
     * Forwarded as the ".GridWidget_Param_SystemUnreliable" extra on grid and login broadcasts, so
     * a change takes effect from the next broadcast.
     */
    public boolean systemUnreliable = false;
    public String userName;
    public String patientName;

    /**
     * Each entry is "provider class,module name", split on the comma: index 0 is loaded with
     * Class.forName, and index 1 is the key in widgetIdsByModule. User and Domain share the login
     * provider, so init gives both the same widget id.
     */
    public final String[] widgetProviders = new String[]{
            "com.dorsaza.app.digistatmobile.widget.scm.GridWidgetProvider,SMARTCENTRALMOBILE",  // SCM
            "com.dorsaza.app.digistatmobile.widget.user.LoginWidgetProvider,User",  // User
            "com.dorsaza.app.digistatmobile.widget.user.LoginWidgetProvider,Domain",  // Domain
            "com.dorsaza.app.digistatmobile.widget.vitals.VSWidgetProvider,VITALSIGNS",  // VITALS Widget
    };

    /**
     * Getter della singola instanza
     */
    public static DGMWidgetManager getInstance(Context context) {
        // The first call builds the instance and runs init, which needs a context to read strings
        // and to query AppWidgetManager.
        if (instance == null) {
            if (context != null) {
                instance = new DGMWidgetManager(context);
                instance.init();
            }
            else {
                Logger2.warn("a", "DGMWidgetManager: FATAL ERROR! no valid instance can be instantiated #1");
            }
        }
        else {
            // A later call only reattaches a new context when the held one is gone; the map and
            // names survive the reattach.
            if (instance.isContextGone()) {
                if (context != null) {
                    instance.attachContext(context);
                }
                else {
                    Logger2.warn("a", "DGMWidgetManager: FATAL ERROR! no valid instance can be instantiated #2");
                }
            }
        }
        return instance;
    }

    public DGMWidgetManager(Context context) {
        super(context);
        Logger2.verbose("a", "created object --- {instance: @" + hashCode() + "}");
    }

    public boolean addToMap(int appWidgetId, String strModulename) {
        boolean bRet = true;

        // Only modules already seeded by init are accepted, so an unknown name fails without
        // adding a key.
        if (! widgetIdsByModule.containsKey(strModulename)) {
            Logger2.warn("a", "addToMap: WARN: key not found! " + strModulename);
            bRet = false;
        } else {
            Integer check = widgetIdsByModule.get(strModulename);
            // A stored id is never overwritten: the call succeeds only while the slot still holds
            // 0. Because init puts 0 first, re-running init lets the slot take the current id
            // again.
            if (check == 0) {
                widgetIdsByModule.put(strModulename, appWidgetId);
            }
            else {
                Logger2.warn("a", String.format(Locale.getDefault(), "addToMap: WARN: '%s' has already widgetId %d", strModulename, check));
                bRet = false;
            }
        }

        Logger2.verbose("a", String.format(Locale.getDefault(), "addToMap: appWidgetId=%d, moduleName=%s, ret=%s", appWidgetId, strModulename, bRet));
        return bRet;
    }

    public int[] fetchAllWidgetIds(Class<?> clazz) {
        int[] ids = new int[0];
        // A null class leaves the result as an empty array.
        if (clazz != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
            ComponentName thisWidget = new ComponentName(getContext(), clazz);
            // Returns every bound instance of that provider; callers use only the first.
            ids = appWidgetManager.getAppWidgetIds(thisWidget);
        }

        Logger2.verbose("a", String.format(Locale.getDefault(), "fetchAllWidgetIDs: clazz=%s, found=%d id(s) --> %s", clazz.getSimpleName(), ids.length, Arrays.toString(ids)));
        return ids;
    }

    public String getModuleLabel(Class<?> clazz) {
        // Falls back to "" when no label is stored for the class's simple name.
        String ret = "";
        String key = clazz.getSimpleName();
        if (moduleLabels.containsKey(key)) {
            ret = moduleLabels.get(key);
        }
        return ret;
    }

    public String getModuleNameFromProviderClass(Class<?> clazz) {
        String ret = null;
        // Linear scan of widgetProviders, comparing the canonical class name with index 0 of each
        // entry. For LoginWidgetProvider the "User" entry comes first, so that name is returned
        // and never "Domain".
        for (String strMapping : widgetProviders) {
            ret = strMapping.split(",")[1];
            String oClassName = strMapping.split(",")[0];
            if (clazz.getCanonicalName().equals(oClassName)) {
                // match = bingo!
                break;
            }
            else {
                // Clears the candidate so that a scan with no match ends with null rather than the
                // last entry's module name.
                ret = null; // not yet found...
            }
        }

        if (ret == null) {
            Logger2.info("a", "getModuleNameFromWidgetProviderClass: WARN: class not handled! [" + clazz.getCanonicalName() + "]");
        }

        return ret;
    }

    public int getWidgetIdFromMap(Class<?> clazz) {
        int ret = 0;

        // Class to module name first, then module name to stored id, so the result is 0 whenever
        // either step finds nothing.
        String strModuleName = getModuleNameFromProviderClass(clazz);

        if (strModuleName == null) {
            // already logged...
            return ret;
        }
        else {
            if (! widgetIdsByModule.containsKey(strModuleName)) {
                Logger2.debug("a", "getWidgetIdFromMap: WARN: key '" + strModuleName + "' not found!");
            }
            else {
                ret = widgetIdsByModule.get(strModuleName);
            }
        }

        return ret;
    }

    /**
     * Inizializza lo stato del manager
     */
    public void init() {
        Logger2.verbose("a", "init: begin -----------------------------");
        // Both names start from the same default string resource until a User or Domain update
        // replaces them.
        userName = getContext().getString(R.string.widget_UserName_Default);
        patientName = getContext().getString(R.string.widget_UserName_Default);

        for (String strMapping : widgetProviders) {
            String strModuleName = strMapping.split(",")[1];
            widgetIdsByModule.put(strModuleName, 0);

            String strClassName = strMapping.split(",")[0];
            Class<?> clazz = null;
            try {
                // A class that fails to load leaves clazz null, and its module keeps id 0.
                clazz = Class.forName(strClassName);
            }
            catch (Exception e) {
                Logger2.warn("a", "init: ERROR! " + e.getMessage());
                e.printStackTrace();
            }

            int[] ids = fetchAllWidgetIds(clazz);
            // With several instances of one provider, only ids[0] is tracked. For example, ids
            // [12, 15] map the module to 12, and widget 15 receives no broadcasts.
            if (ids.length > 1) {
                Logger2.warn("a", String.format(Locale.getDefault(), "init: WARN: multiple widgets found for '%s'. Setting main to id [%d]", clazz.getSimpleName(), ids[0]));
                addToMap(ids[0], strModuleName);
            }
            else if (ids.length == 1) {
                addToMap(ids[0], strModuleName);
            }
            else {
                Logger2.warn("a", "init: DEBUG: no widgets active found! strModuleName=" + strModuleName);
                // Passing 0 leaves the slot at 0 but still goes through addToMap for its log line.
                addToMap(0, strModuleName);
            }
        }

        Logger2.verbose("a", "init: end -------------------------------");
    }

    /**
     * Inizializza i dati del widget
     */
    public void initData(int appWidgetId, GridWidgetItem objGridWidgetItem) {
        Logger2.verbose("a", String.format(Locale.getDefault(), "initData: appWidgetId=%d, item=%s", appWidgetId, objGridWidgetItem));

        // After the clear the list always holds exactly the passed item.
        gridItems.clear();

        if (gridItems.size() == 0) {
            gridItems.add(objGridWidgetItem);
        }
    }

    public boolean matchesWidgetId(Class<?> clazz, int appWidgetId) {
        int myId = getWidgetIdFromMap(clazz);
        // A 0 on either side never matches, so an unbound module never claims a click on widget id
        // 0.
        if (myId == 0 || appWidgetId == 0 || myId != appWidgetId) {
            return false;
        }
        return true;
    }

    /**
     * Gestisce l'onClick sui widget
     */
    public void onWidgetClicked(int appWidgetId) {

        // get module for wiget id...

        String strModuleName = null;
        // get first module matching the activeWidgetId...
        for (Map.Entry<String, Integer> entry : widgetIdsByModule.entrySet()) {
            // Compares Integer with equals against the boxed int, so values match by number rather
            // than by reference.
            if (entry.getValue().equals(appWidgetId)) {
                strModuleName = entry.getKey();
                break;
            }
        }

        Logger2.verbose("a", String.format(Locale.getDefault(), "onWidgetClicked: [%d] module: %s", appWidgetId, strModuleName));

        new NotificationHelper(getContext());

        String strUri;
        // Example: with module VITALSIGNS this gives "<app
        // title>://query?module=VITALSIGNS&command=autocheck".
        strUri = DGMApp.getAppTitle(getContext()) + "://query?module=" + strModuleName + "&command=autocheck";

        Uri uri = Uri.parse(strUri);
        Logger2.verbose("a", String.format("onClick: uri=%s", uri));

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(uri);

        // NEW_TASK is needed to start an activity from a non-activity context. SINGLE_TOP with
        // CLEAR_TOP reuses an existing instance of the target activity instead of stacking a new
        // one.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                   Intent.FLAG_ACTIVITY_NEW_TASK    |
                   Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getContext().startActivity(i);
    }

    /**
     * Richiede l'esecuzione di un replace degli item del widget
     */
    public void requestDataUpdate(Class<?> clazz) {
        // Re-reads all widget ids first so that newly added or removed widgets are reflected
        // before the check below.
        init();

        int[] ids = fetchAllWidgetIds(clazz);
        if (ids.length == 0) {
            Logger2.info("a", "requestDataUpdate: WARN: no widgets found for [" + clazz.getCanonicalName() + "]");
        }

        // Only the presence of a widget matters here; the id itself is not put into the service
        // intent.
        int appWidgetId = (ids.length > 0) ? ids[0] : 0;

        Logger2.verbose("a", String.format(Locale.getDefault(), "requestDataUpdate: appWidgetId=[%d]", appWidgetId));

        if (appWidgetId == 0) {
            Logger2.warn("a", "requestDataUpdate: WARN: invalid appWidgetId");
            return;
        }

        Intent intent = new Intent(getContext(), DGMService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The service receives only the "update-widgets" message and decides itself what to
        // refresh.
        intent.putExtra("message", "update-widgets");

        ToastUtils.startService(getContext(), intent);
    }

    /**
     * Broadcasta il messaggio con i dati aggiornati
     */
    public void sendModuleUpdate(ModuleBase module) {
        Logger2.debug("a", String.format("sendUpdateBroadcast: module=[%s]", module));

        String strModuleName = module.identifier;

        // Modules with no widgetProviders entry are ignored.
        if (! widgetIdsByModule.containsKey(strModuleName)) {
            Logger2.verbose("a", "sendUpdateBroadcast: no widget handled for this module! " + strModuleName);
            return;
        }

        if (module instanceof SCMModule) {
            SCMModule scmModule = (SCMModule) module;
            // Resets the module's summary fields before recomputing them from the bed list;
            // powerState starts at SHUTDOWN and can only rise.
            scmModule.powerState = PowerState.SHUTDOWN;
            scmModule.pendingText = "";
            scmModule.hasMultipleAlarms = false;

            // Reuses the module's pendingEvents list, so the bed names collected below also stay
            // stored on the module.
            List<String> beds = (List) scmModule.pendingEvents;
            beds.clear();

            int intAlarms = 0;
            int intWarnings = 0;
            int intInfo = 0;

            String status = "";

            CommunicationModule cm = (CommunicationModule) scmModule.serviceHolder.getModule("Communication");

            for (Bed bed : scmModule.bedList) {
                // A bed is counted only if all three checks pass: the communication module shows
                // it, the service filter allows it, and the alarm filter is off or the bed has no
                // pending alarm.
                boolean communication = cm.shouldShow(bed.getBedId());

                // valuta l'alarm manager solo se le condizioni dei filtri vengono rispettate
                if (((DGMService) scmModule.serviceHolder.holder).isAllowedByFilter(bed.item.bed)
                        && (!scmModule.isAlarmFilterEnabled() || !bed.hasPendingAlarm())
                        && communication) {
                    if (bed.status.isAlertLevel() == true) {
                        beds.add(bed.getBedName());
                        // status keeps the text of the last alert-level bed seen, which is what
                        // the single-event label shows below.
                        status = bed.getStatusText(getContext());
                    }
                    // Keeps the highest level among counted beds by ordinal. For example, one bed
                    // at ordinal 3 and one at ordinal 4 leave powerState at the ordinal 4 level.
                    if (bed.status.getLevel().ordinal() > scmModule.powerState.ordinal()) {
                        scmModule.powerState = bed.status.getLevel();
                    }
                    // 2: info, 3: warning, 4: alarm level
                    switch (bed.status.getLevel().ordinal()) {
                        case 2:
                            intInfo++;
                            scmModule.hasMultipleAlarms = (intAlarms > 0) || (intWarnings > 0);
                        break;

                        case 3:
                            intWarnings++;
                            scmModule.hasMultipleAlarms = (intAlarms > 0) || (intInfo > 0);
                        break;

                        case 4:
                            intAlarms++;
                            scmModule.hasMultipleAlarms = (intWarnings > 0) || (intInfo > 0);
                            break;
                    }
                }
            }

            // Several categories produce one generic text. Otherwise at most one counter below is
            // nonzero, so the three blocks never overwrite each other.
            if (scmModule.hasMultipleAlarms) {
                scmModule.pendingText = scmModule.getContext().getString(R.string.textview_leftshortcut_multiple_event);
            } else {
                if (intAlarms > 0) {
                    // One event shows that bed's own status text. Several show a count, for
                    // example two alarms give the alarm chip string formatted with 2, and three
                    // warnings give "3 " plus the warnings chip string.
                    if (intAlarms == 1) {
                        scmModule.pendingText = status;
                    } else {
                        scmModule.pendingText = String.format(scmModule.getContext().getString(R.string.textview_leftshortcut_alarms_event_chip), intAlarms);
                    }
                }

                if (intWarnings > 0) {
                    if (intWarnings == 1) {
                        scmModule.pendingText = status;
                    } else {
                        scmModule.pendingText = intWarnings + " " + scmModule.getContext().getString(R.string.textview_leftshortcut_warnings_event_chip);
                    }
                }

                if (intInfo > 0) {
                    if (intInfo == 1) {
                        scmModule.pendingText = status;
                    } else {
                        scmModule.pendingText = intInfo + " " + scmModule.getContext().getString(R.string.textview_leftshortcut_info_event_chip);
                    }
                }
            }

            Logger2.verbose("SCMModule",
                    String.format(
                            Locale.getDefault(),
                            "calcolateAlarmInformation: hasMultipleAlarms=%s, label=%s, intAlarms=%d, intWarnings=%d, intInfo=%d, status=%s, beds=%s",
                            scmModule.hasMultipleAlarms, scmModule.pendingText, intAlarms, intWarnings, intInfo, scmModule.powerState, beds
                    )
            );

            // While a command is pending the widget gets the computed beds, level and text.
            // Otherwise it gets the "module running" text with SHUTDOWN and no beds, which the
            // grid shows as a badge of -1.
            if (module.isCommandPending()) {
                sendWidgetBroadcast(module.identifier, beds, scmModule.powerState, scmModule.pendingText);
            }
            else {
                sendWidgetBroadcast(module.identifier, null, PowerState.SHUTDOWN, getContext().getString(R.string.report_module_running));
            }
        }
        else if (module instanceof UserModule) {
            UserModule objUserModule = (UserModule) module;
            // The logged-in state and the display name are refreshed together, so the name falls
            // back to the default on logout.
            userLogged = objUserModule.isStartTimePending();

            if (userLogged) {
                userName = objUserModule.session.displayName;
            }
            else {
                userName = getContext().getString(R.string.widget_UserName_Default);
            }

            String key = objUserModule.identifier;
            // Looks up the widget id under the module's own identifier.
            int appWidgetId = widgetIdsByModule.get(key);
            if (appWidgetId == 0) {
                Logger2.info("a", "sendUpdateBroadcastWidgetLogin: WARN: invalid widgetId");
                return;
            }

            Context context = getContext();
            boolean userLogged = LoginWidgetProvider.isUserLogged;
            // The broadcast is built here rather than through sendWidgetBroadcast, because that
            // method's login branch sends only an error text and code.
            Intent intent = DGMAppWidgetProvider.createIntent(context, LoginWidgetProvider.class, appWidgetId);
            intent.putExtra(".GridWidget_Param_SystemUnreliable", systemUnreliable);
            // Sends the field, which was just updated, rather than the static value read into the
            // local above.
            intent.putExtra(".Widget_isUserLogged", this.userLogged);
            intent.putExtra(".Widget_UserName", userName);
            intent.putExtra(".Widget_PatinetName", patientName);
            // An empty description with code 0 clears any error previously shown on the login
            // widget.
            intent.putExtra(".WidgetOnErrorDesc", "");
            intent.putExtra(".WidgetOnErrorCode", 0);

            // The data URI is the intent's own encoding, extras included. Intent equality compares
            // data, so intents with different extras do not count as equal.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            intent.setAction("com.dorsaza.app.digistatmobile.widget.APPWIDGET_ONDATA_CHANGE");
            getContext().sendBroadcast(intent);
        }
        else if (module instanceof DomainModule) {
            DomainModule domainModule = (DomainModule) module;

            // The patient name is formatted by the service's dataStore when the service and its
            // dataStore are reachable, and by the patient's getFullName otherwise.
            if (domainModule.hasPendingItem()) {

                String patient;

                if (domainModule.serviceHolder != null) {
                    if (domainModule.serviceHolder.holder != null) {
                        DGMService service = (DGMService) domainModule.serviceHolder.holder;
                        if (service.dataStore != null) {
                            patient = service.dataStore.formatPatientFullName(domainModule.pendingItem.patient);
                        }
                        else {
                            patient = domainModule.pendingItem.patient.getFullName();
                        }
                    } else {
                        patient = domainModule.pendingItem.patient.getFullName();
                    }
                } else {
                    patient = domainModule.pendingItem.patient.getFullName();
                }
                patientName = patient;
            } else {
                patientName = getContext().getString(R.string.widget_UserName_Default);
            }

            // Domain updates go to the widget id stored under "User"; both entries name the login
            // provider, and the login widget shows both the user and the patient.
            String key = "User";
            int appWidgetId = widgetIdsByModule.get(key);
            if (appWidgetId == 0) {
                Logger2.info("a", "sendUpdateBroadcastWidgetLogin: WARN: invalid widgetId");
                return;
            }

            Context context = getContext();
            boolean userLogged = LoginWidgetProvider.isUserLogged;
            Intent intent = DGMAppWidgetProvider.createIntent(context, LoginWidgetProvider.class, appWidgetId);
            intent.putExtra(".GridWidget_Param_SystemUnreliable", systemUnreliable);
            intent.putExtra(".Widget_isUserLogged", this.userLogged);
            intent.putExtra(".Widget_UserName", userName);
            intent.putExtra(".Widget_PatinetName", patientName);
            intent.putExtra(".WidgetOnErrorDesc", "");
            intent.putExtra(".WidgetOnErrorCode", 0);

            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            intent.setAction("com.dorsaza.app.digistatmobile.widget.APPWIDGET_ONDATA_CHANGE");
            getContext().sendBroadcast(intent);

        }
        else if (module instanceof VTModule || module instanceof VSModule) {
            if (module.isCommandPending()) {
                // The array holds only nulls; its length becomes the badge count through
                // sendWidgetBroadcast, and its contents are never read for the vitals widget.
                String[] status = new String[module.pendingStatus];
                // A null label makes the vitals widget receive an empty description and error code
                // 0.
                sendWidgetBroadcast(module.identifier, Arrays.asList(status), null, null);
            }
            else {
                sendWidgetBroadcast(module.identifier, null, PowerState.SHUTDOWN, getContext().getString(R.string.report_module_running));
            }
        }
        else {
            Logger2.warn("a", "sendUpdateBroadcast: WARN: no code provided for module: "+module.identifier+" *************");
        }

    }

    /**
     * Invio message broadcast a tutti widget
     */
    public void broadcastToAllWidgets(String desc) {
        Logger2.debug("a", "sendUpdateBroadcast: desc=[" + desc + "]");

        // An empty map only logs; the loop below then sends nothing.
        if (widgetIdsByModule.size() == 0) {
            Logger2.info("a", "sendUpdateBroadcast: WARN: mapWidgets is empty!");
        }

        // broadcast to each widget...
        for (Map.Entry<String, Integer> entry : widgetIdsByModule.entrySet()) {
            String strModuleName = entry.getKey();
            // Every module gets the same text with no beds and SHUTDOWN. Modules with id 0 are
            // dropped inside sendWidgetBroadcast. User and Domain share the login widget, so it
            // can receive the text twice.
            sendWidgetBroadcast(strModuleName, null, PowerState.SHUTDOWN, desc);
        }
    }

    private Class<?> getWidgetProviderClassFromModuleName(String strModuleName) {
        Class<?> clazz = null;
        // The first entry whose module name matches wins; a class that fails to load still ends
        // the search and returns null.
        for (String strMapping : widgetProviders) {
            String moduleName = strMapping.split(",")[1];
            String className = strMapping.split(",")[0];
            if (strModuleName.equals(moduleName)) {
               try {
                   clazz = Class.forName(className);
               }
               catch (Exception e) {
                   e.printStackTrace();
               }
               break;
            }
        }

        if (clazz == null) {
            Logger2.info("a", "getWidgetProviderClassFromModuleName: WARN: module not handled! [" + strModuleName + "]");
        }

        return clazz;
    }

    public void sendWidgetBroadcast(String strModuleName, List<String> beds, PowerState powerState, String alarmLabel) {
        // A null list is sent as -1, which keeps "no list" apart from an empty list, which gives
        // 0.
        int bedsAlarmed = (beds == null) ? -1 : beds.size();
        int appWidgetId = widgetIdsByModule.get(strModuleName);

        Logger2.verbose("a", String.format(Locale.getDefault(), "sendUpdateBroadcast: widgetId=%d, module=%s [%d] [%s] (is unreliable: %s)", appWidgetId, strModuleName, bedsAlarmed, alarmLabel, systemUnreliable));
        if (appWidgetId == 0) {
            Logger2.info("a", "sendUpdateBroadcast: WARN: invalid widgetId");
            return;
        }

        Class<?> clazz = getWidgetProviderClassFromModuleName(strModuleName);

        // Chooses between the two warning icons for the grid item.
        boolean bDuhTheme = QuareriaSettings.getInstance(getContext().getApplicationContext()).duhTheme;

        if (clazz == GridWidgetProvider.class) {

            int iconId = (bDuhTheme) ? R.drawable.ic_action_warning_duh : R.drawable.ic_action_warning;

            GridWidgetItem objItem = new GridWidgetItem(iconId);
            // Goes through the same count, so the badge text can be "-1".
            objItem.badgeId = String.format("%d", bedsAlarmed);
            objItem.description = alarmLabel;
            objItem.bedsAlarmed = bedsAlarmed;
            if (beds != null) {
                String strBeds = beds.toString();
                // Strips the brackets from List.toString. For example, [B1, B2] gives "B1, B2",
                // and an empty list gives "".
                objItem.secondaryText = strBeds.substring(1, strBeds.length() - 1);
            }
            else {
                objItem.secondaryText = "";
            }
            objItem.powerState = powerState;

            Logger2.info("a", String.format("sendUpdateBroadcast: objItem=%s", objItem));

            Context context = getContext();
            boolean systemUnreliable = GridWidgetProvider.s_bolIsSystemUnReliable;
            Intent intent = DGMAppWidgetProvider.createIntent(context, GridWidgetProvider.class, appWidgetId);
            intent.putExtra(".GridWidgetItem", objItem);
            // Sends the manager's field; the local read from GridWidgetProvider above does not
            // reach the intent.
            intent.putExtra(".GridWidget_Param_SystemUnreliable", this.systemUnreliable);

            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            intent.setAction("com.dorsaza.app.digistatmobile.widget.APPWIDGET_ONDATA_CHANGE");
            getContext().sendBroadcast(intent);

        }
        else if (clazz == LoginWidgetProvider.class) {
            Logger2.info("a", "sendUpdateBroadcast: to '" + clazz.getSimpleName() + "'");

            Context context = getContext();
            boolean userLogged = LoginWidgetProvider.isUserLogged;
            Intent intent = DGMAppWidgetProvider.createIntent(context, LoginWidgetProvider.class, appWidgetId);
            // The login widget receives the text as an error description with code 1 and no badge
            // (-1).
            intent.putExtra(".WidgetOnErrorDesc", alarmLabel);
            intent.putExtra(".WidgetOnErrorCode", 1);
            intent.putExtra(".WidgetBadgeData", -1);

            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            intent.setAction("com.dorsaza.app.digistatmobile.widget.APPWIDGET_ONDATA_CHANGE");
            getContext().sendBroadcast(intent);
        }
        else if (clazz == VSWidgetProvider.class) {
            Logger2.info("a", String.format(Locale.getDefault(), "sendUpdateBroadcast: to '%s', bedsAlarmed=%d, alarmLabel=%s", clazz.getSimpleName(), bedsAlarmed, alarmLabel));

            Context context = getContext();
            int intBadgeValue = VSWidgetProvider.badgeData;
            Intent intent = DGMAppWidgetProvider.createIntent(context, VSWidgetProvider.class, appWidgetId);
            intent.putExtra(".WidgetOnErrorDesc", (alarmLabel != null) ? alarmLabel : "");
            // A null or empty label clears the error state (code 0); any other text sets code 1.
            // For example, null gives description "" and code 0.
            intent.putExtra(".WidgetOnErrorCode", (alarmLabel == null || alarmLabel.isEmpty()) ? 0 : 1);
            intent.putExtra(".WidgetBadgeData", bedsAlarmed);

            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            intent.setAction("com.dorsaza.app.digistatmobile.widget.APPWIDGET_ONDATA_CHANGE");
            getContext().sendBroadcast(intent);
        }
        else if (clazz == null) {
            Logger2.warn("a", "sendUpdateBroadcast: WARN: no handler found to handle this broadcast. Aborted");
        }
        else {
            Logger2.warn("a", "sendUpdateBroadcast: WARN: no handler found to handle this broadcast [" + clazz.getSimpleName() + "]. Aborted");
        }
    }

    public void setSystemUnreliable(boolean systemUnreliable) {
        Logger2.verbose("a", "setSystemUnreliable: [" + systemUnreliable + "]");
        // Only stored here; widgets see the new value with the next grid or login broadcast.
        this.systemUnreliable = systemUnreliable;
    }

}
