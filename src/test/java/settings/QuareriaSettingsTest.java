package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class QuareriaSettingsTest {
    private QuareriaSettings settings;

    @Before
    public void freshSettings() {
        QuareriaSettings.instance = null;
        settings = QuareriaSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void serverAddressComesFromTcpOrHostPortUrls() {
        assertEquals("", settings.getServerAddress());

        settings.applyServerUrl("tcp:ward-srv.example:42001");
        assertEquals("ward-srv.example", settings.serverIp);
        assertEquals(42001, settings.serverPort);
        assertEquals("tcp:ward-srv.example:42001", settings.getServerAddress());

        settings.applyServerUrl("ward2.example:42002");
        assertEquals("ward2.example", settings.serverIp);
        assertEquals(42002, settings.serverPort);

        // A stored legacy host and port stand in for an empty URL.
        settings.serverUrl = "";
        assertEquals("tcp:ward2.example:42002", settings.getServerAddress());
    }

    @Test
    public void webUrlsAndUnparsableUrlsClearTheHostAndBlankOrPlainNamesChangeNothing() {
        settings.applyServerUrl("tcp:ward-srv.example:42001");

        settings.applyServerUrl("   ");
        settings.applyServerUrl("ward-srv");
        assertEquals("tcp:ward-srv.example:42001", settings.getServerAddress());
        assertEquals(42001, settings.serverPort);

        settings.applyServerUrl("wss://ward-srv.example/mobile");
        assertEquals("", settings.serverIp);
        assertEquals(-1, settings.serverPort);
        assertEquals("wss://ward-srv.example/mobile", settings.getServerAddress());

        settings.applyServerUrl("ward-srv.example:port");
        assertEquals("", settings.serverIp);
        assertEquals("ward-srv.example:port", settings.getServerAddress());
    }

    @Test
    public void serverModeNeedsAnUnlockedSh1() {
        settings.setStandalone(false);
        assertTrue(settings.isStandalone());

        ShadowBuild.setManufacturer("Ascom");
        ShadowBuild.setModel("SH1");
        settings.duhTheme = true;
        settings.setStandalone(false);
        assertTrue(settings.isStandalone());

        settings.duhTheme = false;
        settings.setStandalone(false);
        assertFalse(settings.isStandalone());
    }
}
