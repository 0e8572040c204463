package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.clinicallog.DGMCLEventsQueue;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogDBManager;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper;
import com.dorsaza.app.digistatmobile.receiver.DGMCheckServiceReceiver;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.net.InetAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.error.SyncExceptionStore;
import app.quareria.service.CheckServiceScheduler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import settings.QuareriaSettings;
import app.ui.util2.FileUtils;

/**
 * The service's receivers against the replacement server, as the system delivers their broadcasts:
 * boot starts the service, which connects, and the keep-alive check reaches the server; a dropped
 * server is found by the keep-alive and reconnected to once back; battery and dock events reach the
 * bar and the dock logic; the swiped service notification comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + AppDriver.TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            assertTrue("no answer from the server", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Fires the alarm set for that receiver (once the service's threads have set it, again if they
     * set it anew meanwhile) and returns the service intent that the receiver started.
     */
    private Intent fire(Class<?> receiver) throws Exception {
        long deadline = System.currentTimeMillis() + AppDriver.TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
                if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                    while (shadowOf(context).getNextStartedService() != null)
                        continue;
                    try {
                        alarms.fireAlarm(alarm);
                    } catch (IllegalArgumentException setAnew) {
                        break;
                    }
                    shadowOf(Looper.getMainLooper()).idle();
                    Intent started = shadowOf(context).getNextStartedService();
                    if (started != null)
                        return started;
                }
            Thread.sleep(10);
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    @Test
    public void bootStartsTheServiceWhoseCheckKeepsItAlive() throws Exception {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        HospitalServer server = new HospitalServer(host, 0, 0, AppDriver.DATA);
        server.setVerbose(false);
        server.start();
        try {
            QuareriaSettings.instance = null;
            DGMService.isServiceRunning = false;
            DGMService.isServiceStarting = false;
            CheckServiceScheduler.instance = null;
            SyncExceptionStore.instance = null;
            ShadowAlarmManager.setCanScheduleExactAlarms(true);
            QuareriaSettings settings = QuareriaSettings.getInstance(this.context);
            settings.applyServerUrl("tcp:" + host + ":" + server.port());
            settings.writeSettings();

            this.context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            Intent start = fire(com.dorsaza.app.digistatmobile.receiver.DGMFirstLaunchReceiver.class);
            assertEquals("firstlaunch", start.getStringExtra("message"));
            ServiceController<DGMService> service = Robolectric.buildService(DGMService.class, start).create().startCommand(0, 1);
            try {
                idleUntil(() -> service.get().bootstrapCompleted);
                Session first = server.sessions().get(0);
                assertEquals(settings.deviceId, first.deviceId);

                long before = FileUtils.keepAliveTime;
                Intent check = fire(DGMCheckServiceReceiver.class);
                assertEquals("check-service", check.getStringExtra("message"));
                service.get().onStartCommand(check, 0, 2);
                idleUntil(() -> FileUtils.keepAliveTime > before);
            } finally {
                service.get().onDestroy();
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void theBootstrapStaysAndALostConnectionReconnectsWithTheUserOnceTheServerIsBack() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            DGMService service = app.service.get();
            UserModule users = (UserModule) service.moduleRegistry.getModule("User");
            List<Thread> connection = AppDriver.connectionThreads();
            // The completed bootstrap keeps its connection: no reconnect follows it.
            long until = System.currentTimeMillis() + 3000;
            app.idleUntil(() -> System.currentTimeMillis() > until);
            assertTrue(service.bootstrapCompleted && connection.stream().allMatch(Thread::isAlive));
            assertTrue(app.login("nurse", "nurse"));
            int port = app.server.port();
            app.server.stop();
            // The keep-alive checks, as their alarm delivers them every 15 s, find the connection gone.
            app.idleUntil(60000, () -> !service.bootstrapCompleted);
            app.idleUntilClosed(connection);
            HospitalServer back = new HospitalServer(InetAddress.getLoopbackAddress().getHostAddress(), port, 0, AppDriver.DATA);
            back.setVerbose(false);
            back.start();
            try {
                // The reconnect alarm connects again; the bootstrap completes and logs the user in again.
                app.idleUntil(() -> service.bootstrapCompleted && users.isStartTimePending());
                assertEquals(QuareriaSettings.getInstance(this.context).deviceId, back.sessions().get(0).deviceId);
                String running = shadowOf(this.context.getSystemService(NotificationManager.class)).getNotification(1336)
                        .extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                assertTrue(running, running.endsWith(this.context.getString(R.string.service_status_running) + " - AN"));
                app.openModule("IDENTITY");
            } finally {
                back.stop();
            }
        }
    }

    @Test
    public void aLowBatteryReachesTheBarAndItsNotification() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            ImageView battery = app.home().findViewById(R.id.umsbar_battery_img);
            this.context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 9).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
            idleUntil(() -> shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.umsbar_battery_low);
            assertTrue(shadowOf(this.context.getSystemService(NotificationManager.class)).getNotification(1236) != null);

            this.context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 60).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
            idleUntil(() -> shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.umsbar_battery_charging);
            assertTrue(shadowOf(this.context.getSystemService(NotificationManager.class)).getNotification(1236) == null);
        }
    }

    @Test
    public void dockingMutesTheAlertsAndIsLoggedOnTheServer() throws Exception {
        DGMClinicalLogHelper.instance = null;
        DGMCLEventsQueue.instance = null;
        DGMClinicalLogDBManager.instance = null;
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            DGMService service = app.service.get();
            app.server.console("option UnavailableWhenDocked 1");
            app.idleUntil(() -> service.getDockMonitor().enabled);
            this.context.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
            app.idleUntil(() -> !service.alarmSettings.alertsEnabled && logged(app, "docking station"));
            assertTrue(service.getDockMonitor().docked);
        }
    }

    private static boolean logged(AppDriver app, String text) {
        synchronized (app.server) {
            for (org.w3c.dom.Element log : Hospital.children(app.server.hospital().section("logs"), "clinicalLog", false))
                if (log.getTextContent().contains(text))
                    return true;
        }
        return false;
    }

    @Test
    public void swipingTheServiceNotificationAwayBringsItBack() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            ShadowNotificationManager notifications = shadowOf(this.context.getSystemService(NotificationManager.class));
            Notification shown = notifications.getNotification(1336);
            this.context.getSystemService(NotificationManager.class).cancel(1336);
            shown.deleteIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            String swiped = "com.dorsaza.app.digistatmobile.dgm_connect_status_swipe";
            Intent swipe = shadowOf(this.context).getNextStartedService();
            while (swipe != null && !swiped.equals(swipe.getStringExtra("message")))
                swipe = shadowOf(this.context).getNextStartedService();
            app.service.get().onStartCommand(swipe, 0, 3);
            app.idleUntil(() -> notifications.getNotification(1336) != null);
        }
    }
}
