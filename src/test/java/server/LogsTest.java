package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;

import app.archive.Logger2;
import app.error.SyncExceptionStore;
import app.quareria.service.ZipUploadManager;

import com.dorsaza.app.digistatmobile.DGMApp;
import com.dorsaza.app.digistatmobile.clinicallog.DGMCLEventsQueue;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogDBManager;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper.ClinicalEventType;
import com.dorsaza.commonlib.exception.CrashDatabase;

import android.content.Intent;
import android.view.View;

import app.util3.AppUtils;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.installer.InstallerModule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/**
 * The clinical log and the crash log against the replacement server: what the app stores locally
 * reaches the server's logs and leaves the local store once the server has it.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @Before
    public void freshStores() {
        DGMCLEventsQueue.instance = null;
        DGMClinicalLogHelper.instance = null;
        DGMClinicalLogDBManager.instance = null;
        CrashDatabase.instance = null;
        SyncExceptionStore.instance = null;
    }

    private static List<Element> logs(AppDriver app, String tag) {
        synchronized (app.server) {
            return Hospital.children(app.server.hospital().section("logs"), tag, false);
        }
    }

    @Test
    public void clinicalEventsGoToTheServerAndLeaveTheQueue() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            int before = logs(app, "clinicalLog").size();
            DGMClinicalLogHelper helper = DGMClinicalLogHelper.getInstance(app.service.get());
            helper.storeEvent(ClinicalEventType.NOTIFICATION_SCM_SWIPE, "bed 1");
            helper.storeEvent(ClinicalEventType.NOTIFICATION_SCM_CLICK, "bed 2");
            app.idleUntil(() -> logs(app, "clinicalLog").size() == before + 2
                    && DatabaseUtils.queryNumEntries(DGMClinicalLogDBManager.open(app.service.get()).database, "clinical_log") == 0);
            List<Element> stored = logs(app, "clinicalLog");
            assertTrue(stored.get(before).getTextContent().contains("|1|User swiped FenneliaMobile notification|bed 1"));
            assertTrue(stored.get(before + 1).getTextContent().contains("User clicked on FenneliaMobile notification|bed 2"));
        }
    }

    @Test
    public void aStoredCrashIsSentOnceConnectedAndMarkedSynced() throws Exception {
        ((DGMApp) RuntimeEnvironment.getApplication()).storeException(new IllegalStateException("widget overflow"));
        CrashDatabase crashes = CrashDatabase.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(1, crashes.getExceptionsToSend().size());
        try (AppDriver app = AppDriver.start()) {
            app.idleUntil(() -> logs(app, "crashLog").size() == 1 && crashes.getExceptionsToSend().isEmpty());
            assertTrue(logs(app, "crashLog").get(0).getTextContent().contains("widget overflow"));
        }
    }

    @Test
    public void theServersSendLogsRequestGetsTheLogFilesUploaded() throws Exception {
        // A fresh process: the logger writes into this app's files. It is set up before it replaces
        // the last test's logger, so a thread still logging never finds none and makes one without files.
        Logger2 logger = new Logger2();
        logger.init(logger, RuntimeEnvironment.getApplication(), "d");
        Logger2.instance = logger;
        ZipUploadManager.instance = null;
        // The user has allowed the storage the app asks for, without which it logs nothing to its file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            app.server.console("sendlogs");
            // The zip archive of the log files reaches the server (its first frame at least; a big
            // log comes in many frames).
            app.idleUntil(() -> logs(app, "logFile").size() == 1 && logs(app, "logFile").get(0).getAttribute("data").startsWith("UEsDB"));
            assertEquals("zip", logs(app, "logFile").get(0).getAttribute("extension"));
            // Its log holds what the app logged, up to the request.
            app.idleUntil(() -> logs(app, "logFile").get(0).getAttribute("received").matches("(\\d+)/\\1"));
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                    Base64.getDecoder().decode(logs(app, "logFile").get(0).getAttribute("data"))));
            StringBuilder logged = new StringBuilder();
            while (zip.getNextEntry() != null)
                logged.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(logged.toString().contains("onCommandReceived:SendLogDataRQ"));
        }
    }

    /** Taps the update tile of the home screen, named after the app, last in the list. */
    private static void tapUpdateTile(AppDriver app) throws InterruptedException {
        app.tap(app.homeRow(app.context.getString(R.string.title_app_name)));
    }

    @Test
    public void theUpdateTileDownloadsTheServersVersionAndStartsItsInstall() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            InstallerModule installer = (InstallerModule) app.service.get().moduleRegistry.getModule("Installer");
            app.idleUntil(() -> installer.updatePending);
            tapUpdateTile(app);
            app.idleUntil(() -> installer.isApkDownloaded());
            Element apk;
            synchronized (app.server) {
                apk = app.server.hospital().find("apk", "app", "DIGISTATMOBILE");
            }
            File file = new File(AppUtils.getApkPath(app.context, "DIGISTATMOBILE", apk.getAttribute("version")));
            assertEquals(apk.getAttribute("data"), java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (install != null && install.getType() == null)
                install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
        }
    }

    @Test
    public void aVersionGoneFromTheServerIsReportedAndTheUpdateReset() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            InstallerModule installer = (InstallerModule) app.service.get().moduleRegistry.getModule("Installer");
            app.idleUntil(() -> installer.updatePending);
            synchronized (app.server) {
                Element apk = app.server.hospital().find("apk", "app", "DIGISTATMOBILE");
                apk.getParentNode().removeChild(apk);
            }
            tapUpdateTile(app);
            app.idleUntil(() -> !installer.updatePending);
            assertEquals(app.context.getString(R.string.installer_module_download_failed), ShadowToast.getTextOfLatestToast());
            assertTrue(!installer.isApkDownloaded());
        }
    }
}
