/*
 * Feeds analytics events into EventRecorder from module lifecycle callbacks. Login and logout
 * record INTERACTION events tagged with the action, and login also sets which user identity the
 * recorder attaches. setServiceHolder has to run first: it captures the service's application
 * context and opens the "ANALYTICS" preferences, which onLoginCompleted reads and which
 * sendSessionEvents relies on for memory events. sendSessionEvents turns a session's per-key scan
 * states into one SESSION event with usage totals. It then records a memory usage event while the
 * context is still reachable.
 */
package com.dorsaza.app.digistatmobile.modules.analytics;

import app.analytics.events.AnalyticsEvent;
import app.analytics.events2.MemoryUsageEvent;
import app.analytics.recorder.EventRecorder;
import app.archive.Logger2;
import app.dgm.util.DgmDispatcher;
import app.modules.ModuleManager;
import app.modules2.ModuleBase;
import app.prefs.AppPreferences;
import app.tracking.EventType;
import state.DashboardFilterList;
import state.ScanState;

import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.analytics.model.Event;
import com.dorsaza.commonlib.analytics.schema.Measure;
import com.dorsaza.commonlib.analytics.schema.Tag;

import android.content.Context;
import android.content.SharedPreferences;

import app.error.ErrorInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import chart2.ArrayUtils;

public class AnalyticsModule extends ModuleBase {

    public AppPreferences preferences;
    /**
     * A weak reference lets the application context be collected, so get() can return null;
     * sendSessionEvents checks for that before using it.
     */
    public WeakReference<Context> contextRef;
    public final AtomicBoolean started = new AtomicBoolean(false);

    @Override
    public void onLoginCompleted(ErrorInfo exception) {
        try {
            // The default of 0, used when no privacy mode is stored, falls into the default branch
            // below and yields level 1.
            int mode = ((SharedPreferences) preferences.holder).getInt("ANALYTICS_PRIVACY_MODE", 0);
            // saved privacy mode -> user visibility level passed to updateUser
            switch (mode) {
                // For example, a stored mode 2 becomes level 3, while a stored 0 or any unknown
                // value becomes level 1.
                case 1:
                    mode = 2;
                    break;
                case 2:
                    mode = 3;
                    break;
                default:
                    mode = 1;
                    break;
            }
            // The recorder's user is chosen before the LOGIN event below is recorded.
            updateUser(mode);
            Event loginEvent = new Event<>(EventType.INTERACTION);
            loginEvent.addTag(Tag.ACTION, "LOGIN");
            EventRecorder.recordEvent(loginEvent);
        } catch (Exception ex) {
            // Any failure, such as a null preferences field before setServiceHolder has run, is
            // only logged, and login handling continues.
            Logger2.error("AnalyticsModule", ex.getMessage());
        }


    }

    @Override
    public void onLogout(ErrorInfo exception) {
        Event logoutEvent = new Event<>(EventType.INTERACTION);
        logoutEvent.addTag(Tag.ACTION, "LOGOUT");
        EventRecorder.recordEvent(logoutEvent);
        // The LOGOUT event is recorded first, and only then is the user identity cleared with an
        // empty string.
        EventRecorder.setUserFor("");
    }

    @Override
    public void setServiceHolder(ModuleManager manager) {
        this.serviceHolder = manager;

        // Assumes the manager's holder is the DGMService; any other holder makes this cast throw.
        DGMService service = (DGMService) serviceHolder.holder;
        contextRef = new WeakReference<>(service.getApplicationContext());
        preferences = new AppPreferences(contextRef.get(), "ANALYTICS");

    }

    @Override
    public void onServiceUnbound(DGMService service) {}

    public void sendSessionEvents(DashboardFilterList session) {
        // The SESSION event is built only when the scan-state map in session.fourth has entries;
        // the memory event below is recorded either way.
        if(((HashMap) session.fourth).size() > 0) {
            Event sessionDelta = new AnalyticsEvent(EventType.SESSION);
            sessionDelta.addTag(Tag.ID, (String) session.second);

            HashMap<String, ScanState> scanStates = (HashMap<String, ScanState>) session.fourth;
            // USAGE is the sum of every state's timeout; for example, two states with timeouts 30
            // and 45 give 75.0.
            int totalUsage = 0;
            for(Map.Entry<String, ScanState> s : scanStates.entrySet()) {
                totalUsage += s.getValue().timeout;
            }
            sessionDelta.addMeasure(Measure.USAGE, Double.valueOf(totalUsage));
            // Each key adds two measures, key_IDLE from limit and key_USAGE from timeout; for
            // example, key "A" with limit 5 and timeout 30 adds A_IDLE=5.0 and A_USAGE=30.0.
            for(Map.Entry<String, ScanState> s : scanStates.entrySet()) {
                String key = s.getKey();
                int idleTime = !scanStates.containsKey(key) ? 0 : scanStates.get(key).limit;
                int usageTime = !scanStates.containsKey(key) ? 0 : scanStates.get(key).timeout;
                sessionDelta.addMeasure(key + "_IDLE", Double.valueOf(idleTime));
                sessionDelta.addMeasure(key + "_USAGE", Double.valueOf(usageTime));
            }
            EventRecorder.recordEvent(sessionDelta);
        }
        if(contextRef.get() != null) {

            EventRecorder.recordEvent(new MemoryUsageEvent(contextRef.get()));
        }

    }


    /**
     * Sets the identity EventRecorder attaches to events. It is empty when no user is logged in.
     * Otherwise the case returned by ArrayUtils.decrementChecked(type) decides: 1 gives
     * DgmDispatcher.sha1Hex of the display name, 2 gives the plain display name, and anything else
     * gives the literal _HIDDEN_.
     */
    public void updateUser(int type){
        try{
            // A module that is not a UserModule makes the cast throw, and a null lookup throws on
            // isLoggedIn; both are caught below and only logged.
            UserModule user = (UserModule)this.serviceHolder.getModule("User");
            if(!user.isLoggedIn()){
                EventRecorder.setUserFor("");
                return;
            }
            String userName = user.session.displayName;

            switch (ArrayUtils.decrementChecked(type)){
                case 1:
                    EventRecorder.setUserFor(DgmDispatcher.sha1Hex(userName));
                    break;
                case 2:
                    EventRecorder.setUserFor(userName);
                    break;
                default:
                    EventRecorder.setUserFor("_HIDDEN_");
            }
        }

        catch (Exception ex){
            Logger2.error("AnalyticsModule", "updateUser::error: " + ex.getMessage());
        }
    }
}
