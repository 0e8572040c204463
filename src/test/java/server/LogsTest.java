package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import app.error.SyncExceptionStore;

import com.dorsaza.app.digistatmobile.DGMApp;
import com.dorsaza.app.digistatmobile.clinicallog.DGMCLEventsQueue;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogDBManager;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper;
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper.ClinicalEventType;
import com.dorsaza.commonlib.exception.CrashDatabase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
}
