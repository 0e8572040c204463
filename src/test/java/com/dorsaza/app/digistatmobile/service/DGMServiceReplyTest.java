package com.dorsaza.app.digistatmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.ui.util2.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The service's handling of the server's replies: routing by destination module, the keep-alive
 * reply and the session state that a disconnect ends.
 */
@RunWith(RobolectricTestRunner.class)
public class DGMServiceReplyTest {
    private DGMService service;

    @Before
    public void startService() {
        DGMService.isServiceRunning = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DGMService.class);
        service = Robolectric.buildService(DGMService.class, intent).create().startCommand(0, 1).get();
    }

    @After
    public void endService() {
        DGMService.isServiceRunning = false;
    }

    private static String keepAlive(String destination, String command, long timestamp) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>AuthorizationManager</SourceModule>"
                + "<DestinationModule>" + destination + "</DestinationModule><Command>" + command + "</Command>"
                + "<Status>OK</Status><Body><Timestamp>" + timestamp + "</Timestamp></Body></MobileMessage>";
    }

    @Test
    public void replyReachesOnlyTheModuleNamedAsDestinationAndOnlyForItsCommand() {
        FileUtils.keepAliveTime = 0L;
        service.onMessage(keepAlive("Nobody", "KeepAlive_RS", 1L));
        service.onMessage(keepAlive("KeepAlive", "KeepAlive_RQ", 1L));
        assertEquals(0L, FileUtils.keepAliveTime);

        service.onMessage(keepAlive("KeepAlive", "KeepAlive_RS", 1L));
        assertTrue(FileUtils.keepAliveTime > 0L);
    }

    @Test
    public void keepAliveLatencyWarningFollowsTheEchoedTimestamp() {
        service.bootstrapCompleted = true;
        service.moduleRegistry.getModule("KeepAlive").listener = service;

        service.onMessage(keepAlive("KeepAlive", "KeepAlive_RS", System.currentTimeMillis() - 60000L));
        ShadowLooper.idleMainLooper();
        assertTrue(service.latencyWarningActive);

        service.onMessage(keepAlive("KeepAlive", "KeepAlive_RS", System.currentTimeMillis()));
        ShadowLooper.idleMainLooper();
        assertFalse(service.latencyWarningActive);
    }

    @Test
    public void disconnectEndsTheBootstrapSoAReconnectRunsItAgain() {
        service.bootstrapCompleted = true;
        service.onDisconnected(null);
        ShadowLooper.idleMainLooper();
        assertFalse(service.bootstrapCompleted);

        service.setBootstrapStartedAt(System.currentTimeMillis());
        service.onDomainPatientsCompleted(null);
        assertTrue(service.bootstrapCompleted);
        assertEquals(-1L, service.getBootstrapStartedAt());
    }
}
