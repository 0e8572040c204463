/*
 * Holds an ordered list of diagnostic check objects and starts work when a system status request
 * arrives. buildStatusItems fills the list in a fixed order: a service check, several system
 * checks, and on newer platforms notification checks built from string resources. Permission
 * checks chosen by API level and device family come next, then a second service check, and finally
 * a connectivity check seeded from stored analytics preferences. receive hands each StatusPayload
 * to a TaskDispatcher run on a new thread and returns at once, and reset clears the list.
 */
package com.dorsaza.app.digistatmobile.modules.systemstatus;

import xml.ParsedMessage;

import app.diagnostics.ConnectivityCheck;
import app.diagnostics.DgmServiceCheck;
import app.diagnostics.NotificationCheck;
import app.diagnostics.SystemCheck;

import app.modules2.ModuleBase;

import app.clicks.DispatchRunnable;

import app.ui.dispatch.TaskDispatcher;

import app.ui.util2.FileUtils;

import app.device.DeviceUtils;

import systemstatus.StatusPayload;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dorsaza.app.digistatmobile.service.DGMService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SystemStatusModule extends ModuleBase {
    public static final int DEFAULT_LEVEL = 0;
    /**
     * buildStatusItems clears this list before refilling it and reset clears it too, so repeated
     * builds do not accumulate checks.
     */
    public final ArrayList statusItems;

    public SystemStatusModule() {
        super();
        statusItems = new ArrayList<>();
    }

    /**
     * Static, and works on the module passed in. It requires module.serviceHolder.holder to be the
     * DGMService, because that object is cast and used both for the context and for the service
     * references the checks hold.
     */
    public static void buildStatusItems(SystemStatusModule module) {
        module.statusItems.clear();
        ArrayList statusItems = module.statusItems;
        Context ctx = ((DGMService) module.serviceHolder.holder).getBaseContext();
        DgmServiceCheck servicePing = new DgmServiceCheck(ctx, 0);
        servicePing.serviceRef = new WeakReference<>(null);
        // A WeakReference does not keep the service from being collected, so holding the check in
        // the list does not pin the service.
        servicePing.serviceRef = new WeakReference<>((DGMService) module.serviceHolder.holder);
        statusItems.add(servicePing);
        statusItems.add(new SystemCheck(ctx, 2));
        statusItems.add(new SystemCheck(ctx, 1));
        statusItems.add(new SystemCheck(ctx, 3));
        // The system check with argument 0 is added only from API level 23 upward.
        if (Build.VERSION.SDK_INT >= 23) {
            statusItems.add(new SystemCheck(ctx, 0));
        }

        // Notification checks are added only when FileUtils.isSdkAtLeast reports level 26 or
        // higher. Each takes the text of a string resource read through the application context,
        // with argument 0.
        if (FileUtils.isSdkAtLeast((DGMService) module.serviceHolder.holder, 26)) {
            Context btCtx = ((DGMService) module.serviceHolder.holder).getApplicationContext();

            String notificationName;
            notificationName = btCtx.getString(2131952454);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952439);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952447);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952441);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952449);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952443);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952444);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952445);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952446);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952450);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952451);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952453);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952452);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952436);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952437);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952438);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952440);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952448);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));
            notificationName = btCtx.getString(2131952442);
            statusItems.add(new NotificationCheck(ctx, notificationName, 0));

        }

        // Permission checks use argument 1. Fine location is checked only from API 29, while
        // coarse location is checked on every level.
        if (Build.VERSION.SDK_INT >= 29) { // android 10
            statusItems.add(new NotificationCheck(ctx, Manifest.permission.ACCESS_FINE_LOCATION, 1));
        }
        statusItems.add(new NotificationCheck(ctx, Manifest.permission.ACCESS_COARSE_LOCATION, 1));
        // From API 33, the notification permission is checked in place of the two external-storage
        // permissions.
        if (Build.VERSION.SDK_INT >= 33) { // android 13
            statusItems.add(new NotificationCheck(ctx, Manifest.permission.POST_NOTIFICATIONS, 1));
        } else {
            statusItems.add(new NotificationCheck(ctx, Manifest.permission.READ_EXTERNAL_STORAGE, 1));
            statusItems.add(new NotificationCheck(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1));
        }
        statusItems.add(new NotificationCheck(ctx, Manifest.permission.CAMERA, 1));
        statusItems.add(new NotificationCheck(ctx, Manifest.permission.RECORD_AUDIO, 1));

        // READ_PHONE_STATE is checked only when DeviceUtils.isMycoFamily returns true.
        if (DeviceUtils.isMycoFamily()) {
            statusItems.add(new NotificationCheck(ctx, Manifest.permission.READ_PHONE_STATE, 1));
        }

        servicePing = new DgmServiceCheck(ctx, 1);
        servicePing.serviceRef = null;
        servicePing.serviceRef = new WeakReference<>((DGMService) module.serviceHolder.holder);
        statusItems.add(servicePing);
        ConnectivityCheck cc = new ConnectivityCheck(ctx);
        // The connectivity check reads the ANALYTICS preferences. isOnline takes
        // ANALYTICS_ENABLED, defaulting to false, and wasOnline is true only when ANALYTICS_URL is
        // stored and non-empty. Example: enabled true with an empty URL gives isOnline true and
        // wasOnline false.
        SharedPreferences sp = ((Context) ctx).getSharedPreferences("ANALYTICS", Context.MODE_PRIVATE);
        cc.isOnline = sp.getBoolean("ANALYTICS_ENABLED", false);
        String url = sp.getString("ANALYTICS_URL", "");
        url = !url.isEmpty() ? url : null;
        cc.wasOnline = url != null;
        statusItems.add(cc);
    }

    @Override
    public final void onServiceUnbound(DGMService service) {
    }

    @Override
    public final void reset() {
        // The checks are cleared before the base reset runs.
        statusItems.clear();
        super.reset();
    }

    @Override
    public final boolean receive(ParsedMessage msg) {
        if (msg instanceof StatusPayload) {
            StatusPayload req = (StatusPayload) msg;
            // Each request gets its own thread, so several requests can run at the same time and
            // the work finishes after receive has returned true. Messages of any other type return
            // false.
            TaskDispatcher oDis = new TaskDispatcher(this, req, 20, false);
            new Thread(new DispatchRunnable(25, this, oDis)).start();
            return true;
        } else return false;
    }
}
