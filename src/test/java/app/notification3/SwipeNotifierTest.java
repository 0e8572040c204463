package app.notification3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import app.settings2.PropertyEntry;

import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.systemoption.SystemOptionsModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import core.BedInfo;
import core.DomainItem;
import core.PatientData;
import device.Bed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import settings.QuareriaSettings;

/** Module notifications of beds: which beds notify, and what a swipe on the notification drops. */
@RunWith(RobolectricTestRunner.class)
public class SwipeNotifierTest {
    private DGMService service;

    @Before
    public void startService() {
        QuareriaSettings.instance = null;
        DGMService.isServiceRunning = false;
        DGMService.isServiceStarting = false;
        Context context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(DGMService.class, new Intent(context, DGMService.class)).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
    }

    private SwipeNotifier notifier(String moduleName, int baseId) {
        SwipeNotifier notifier = new SwipeNotifier();
        notifier.init(service, (DGMBaseDomainModule) service.moduleRegistry.getModule(moduleName), baseId);
        return notifier;
    }

    private static Bed bed(String bedId, String patientId) {
        BedInfo bedInfo = new BedInfo();
        bedInfo.id = bedId;
        PatientData patient = new PatientData();
        patient.id = patientId;
        return new Bed(new DomainItem(bedInfo, patient));
    }

    @Test
    public void swipingAModuleNotificationDropsThatModulesItemsOnly() {
        SwipeNotifier vitalsNotifier = notifier("VITALSIGNS", 1600);
        SwipeNotifier voiceNotifier = notifier("VOICE", 1601);
        assertTrue(vitalsNotifier.addNotification(bed("b1", "p1"), "SpO2 low", 1));
        assertTrue(vitalsNotifier.addNotification(bed("b2", "p2"), "HR high", 2));
        assertTrue(voiceNotifier.addNotification(bed("b3", "p3"), "New voice note", 1));

        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent("DGM_SWIPE_NOTIF_" + ((DGMBaseDomainModule) vitalsNotifier.module).title).setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(vitalsNotifier.notifications.isEmpty());
        assertEquals(1, voiceNotifier.notifications.size());
    }

    @Test
    public void myPatientsModeDecidesWhichOtherBedsNotify() {
        SwipeNotifier notifier = notifier("VITALSIGNS", 1600);
        ((DomainModule) service.moduleRegistry.getModule("Domain")).pendingFlag = true;
        PropertyEntry mode = new PropertyEntry("1", "DIGISTATMOBILE", "MyPatientMode", "1", "");
        ((SystemOptionsModule) service.moduleRegistry.getModule("SystemOptions")).addOption(mode);
        Bed mine = bed("b1", "p1");
        mine.item.bed.assignedToMe = true;
        Bed others = bed("b2", "p2");
        others.item.bed.assignedToOthers = true;
        Bed free = bed("b3", "p3");
        Bed lost = bed("b4", "p4");
        lost.item.bed.assignedToOthers = true;
        lost.item.bed.inChargeDisconnected = true;

        // 1: unassigned beds too
        assertTrue(notifier.isAllowed(mine));
        assertTrue(notifier.isAllowed(free));
        assertFalse(notifier.isAllowed(others));
        // 2: beds whose carer is disconnected too
        mode.value = "2";
        assertTrue(notifier.isAllowed(lost));
        assertFalse(notifier.isAllowed(free));
        // 0: only my beds
        mode.value = "0";
        assertTrue(notifier.isAllowed(mine));
        assertFalse(notifier.isAllowed(free));
        assertFalse(notifier.isAllowed(lost));
    }
}
