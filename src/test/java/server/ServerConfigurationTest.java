package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsaza.app.digistatmobile.ConfigActivity;
import com.dorsaza.app.digistatmobile.ConfigActivityNFC;
import com.dorsaza.app.digistatmobile.NFCDispatchActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.SettingsActivity;
import com.dorsaza.app.digistatmobile.scanner.ScannerSimpleActivity;
import com.google.zxing.client.android.Intents;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.ToastUtils;
import settings.QuareriaSettings;

/**
 * The server configuration jobs against the replacement server: a configuration QR code scanned on
 * the Configuration screen, and a configuration NFC tag, each shown, tested against the server it
 * names, saved, and followed by the app's connection to that second server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigurationTest {

    /** A configuration payload as the Configuration screen's QR code and the tags carry it. */
    private static String payload(String url, String host, int port) throws Exception {
        return ToastUtils.encode(new JSONObject().put("server_url", url).put("server_addr", host)
                .put("server_port", port).put("launcher", true).toString());
    }

    private static HospitalServer secondServer() throws Exception {
        HospitalServer server = new HospitalServer(InetAddress.getLoopbackAddress().getHostAddress(), 0, 0, AppDriver.DATA);
        server.setVerbose(false);
        server.start();
        return server;
    }

    /** Scans the text on the Configuration screen, as the camera scanner hands its result back. */
    private static void scan(AppDriver app, ConfigActivity config, String text) {
        app.tap(config.findViewById(R.id.btnNfc));
        Intent start = Shadows.shadowOf((Application) app.context).getNextStartedActivity();
        Activity scanner = Robolectric.buildActivity(ScannerSimpleActivity.class, start).setup().get();
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(scanner).getNextStartedActivityForResult();
        Shadows.shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, text).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
    }

    /** Whether the app has authorized itself with the server. */
    private static boolean connected(HospitalServer server) {
        return server.sessions().stream().anyMatch(session -> session.deviceId != null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void qrCodeConfigurationIsShownTestedSavedAndConnected() throws Exception {
        HospitalServer other = secondServer();
        try (AppDriver app = AppDriver.start()) {
            Shadows.shadowOf((Application) app.context).checkActivities(true);
            Activity home = app.home();
            List<Thread> connection = AppDriver.connectionThreads();
            ((com.dorsaza.app.digistatmobile.BaseMainActivity) home).navigationView.getMenu()
                    .performIdentifierAction(R.id.configuration_login, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.password)).setText(home.getString(R.string.admin_password));
            app.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            Intent open = Shadows.shadowOf(home).getNextStartedActivity();
            ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, open).setup().get();
            app.idleUntil(() -> ((ImageView) config.findViewById(R.id.imgQrCodeUrl)).getDrawable() != null);

            scan(app, config, "not a configuration");
            assertEquals(home.getString(R.string.config_scan_invalid), text(config, R.id.fullMsg));

            scan(app, config, payload("tcp:127.0.0.1:1", "", 0));
            app.idleUntil(() -> config.formView.getVisibility() == View.VISIBLE);
            assertEquals("Connection refused", text(config, R.id.fullMsg));

            String host = InetAddress.getLoopbackAddress().getHostAddress();
            scan(app, config, payload("", host, other.port()));
            assertTrue(text(config, R.id.fullMsg).contains("tcp:" + host + ":" + other.port()));
            app.idleUntil(() -> config.formView.getVisibility() == View.VISIBLE);
            assertEquals(home.getString(R.string.rebootRequired), text(config, R.id.footerMsg));

            app.tap(config.findViewById(R.id.btnFrm));
            assertTrue(config.isFinishing());
            assertEquals("tcp:" + host + ":" + other.port(), QuareriaSettings.getInstance(home).getServerAddress());
            app.idleUntilClosed(connection);
            app.home.pause().stop().restart().start().resume();
            app.idleUntil(() -> connected(other));
        } finally {
            other.stop();
        }
    }

    @Test
    public void settingsWithoutAddressOrPortRefuseToSave() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            Activity home = app.home();
            ((com.dorsaza.app.digistatmobile.BaseMainActivity) home).navigationView.getMenu()
                    .performIdentifierAction(R.id.logout_settings, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.password)).setText(home.getString(R.string.admin_password));
            app.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            Intent open = Shadows.shadowOf(home).getNextStartedActivity();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
            app.idleUntil(() -> true);
            // The user clears the server address and the port, and taps Save.
            ((EditText) settings.findViewById(R.id.server_address)).setText("");
            ((EditText) settings.findViewById(R.id.port_input)).setText("");
            app.tap(app.show(settings.findViewById(R.id.save_button)));
            assertEquals(settings.getString(R.string.invalid_server_address), ShadowToast.getTextOfLatestToast());
            assertFalse(settings.isFinishing());
        }
    }

    @Test
    public void nfcTagConfigurationIsShownTestedSavedAndConnected() throws Exception {
        HospitalServer other = secondServer();
        try (AppDriver app = AppDriver.start()) {
            // A tag held to a locked device, over whose lock screen the tag's screen shows.
            Shadows.shadowOf((KeyguardManager) app.context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("ums/config")
                    .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createMime(
                            "ums/config", payload("tcp:" + host + ":" + other.port(), host, other.port())
                                    .getBytes(StandardCharsets.UTF_8)))});
            List<Thread> connection = AppDriver.connectionThreads();
            ResolveInfo target = app.context.getPackageManager().resolveActivity(tag, 0);
            assertNotNull("no screen takes a configuration tag", target);
            assertEquals(NFCDispatchActivity.class.getName(), target.activityInfo.name);
            Activity dispatch = Robolectric.buildActivity(NFCDispatchActivity.class, tag).setup().get();
            Intent open = Shadows.shadowOf(dispatch).getNextStartedActivity();
            ConfigActivityNFC config = Robolectric.buildActivity(ConfigActivityNFC.class, open).setup().get();
            app.idleUntil(() -> true);
            assertTrue(config.configTextView.getText().toString().contains("tcp:" + host + ":" + other.port()));

            app.tap(config.findViewById(R.id.btnNfcOk));
            app.idleUntil(() -> config.progressBar.getVisibility() == View.GONE);
            assertEquals(config.getString(R.string.rebootRequired), config.detailView.getText().toString());

            app.idleUntilClosed(connection);
            app.tap(config.findViewById(R.id.btnFrm));
            assertTrue(config.isFinishing());
            app.idleUntil(() -> connected(other));

            Intent bad = new Intent(app.context, ConfigActivityNFC.class).putExtra("nfc_config_extra",
                    ToastUtils.encode("not a configuration"));
            Robolectric.buildActivity(ConfigActivityNFC.class, bad).setup();
            app.idleUntil(() -> true);
            assertEquals(app.context.getString(R.string.dlg_nfc_cfg_msg),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        } finally {
            other.stop();
        }
    }
}
