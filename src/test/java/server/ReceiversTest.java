package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorsaza.app.digistatmobile.receiver.DGMCheckServiceReceiver;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.net.InetAddress;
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

import settings.QuareriaSettings;
import app.ui.util2.FileUtils;

/**
 * The service's receivers against the replacement server, as the system delivers their broadcasts:
 * boot starts the service, which connects, and the keep-alive check reaches the server.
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

    /** Fires the alarm set for that receiver and returns the service intent that the receiver started. */
    private Intent fire(Class<?> receiver) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                alarms.fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(context).getNextStartedService();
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
            idleUntil(() -> service.get().bootstrapCompleted);
            Session first = server.sessions().get(0);
            assertEquals(settings.deviceId, first.deviceId);

            long before = FileUtils.keepAliveTime;
            Intent check = fire(DGMCheckServiceReceiver.class);
            assertEquals("check-service", check.getStringExtra("message"));
            service.get().onStartCommand(check, 0, 2);
            idleUntil(() -> FileUtils.keepAliveTime > before);
        } finally {
            server.stop();
        }
    }
}
