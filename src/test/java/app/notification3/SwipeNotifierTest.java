package app.notification3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import core.BedInfo;
import core.DomainItem;
import core.PatientData;
import device.Bed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import settings.QuareriaSettings;

@RunWith(RobolectricTestRunner.class)
public class SwipeNotifierTest {
    private static Bed bed(String bedId, String patientId) {
        BedInfo bedInfo = new BedInfo();
        bedInfo.id = bedId;
        PatientData patient = new PatientData();
        patient.id = patientId;
        return new Bed(new DomainItem(bedInfo, patient));
    }

    @Test
    public void swipingAModuleNotificationDropsThatModulesItemsOnly() {
        QuareriaSettings.instance = null;
        DGMService.isServiceRunning = false;
        DGMService.isServiceStarting = false;
        Context context = RuntimeEnvironment.getApplication();
        DGMService service = Robolectric.buildService(DGMService.class, new Intent(context, DGMService.class)).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        DGMBaseDomainModule vitals = (DGMBaseDomainModule) service.moduleRegistry.getModule("VITALSIGNS");
        DGMBaseDomainModule voice = (DGMBaseDomainModule) service.moduleRegistry.getModule("VOICE");
        SwipeNotifier vitalsNotifier = new SwipeNotifier();
        vitalsNotifier.init(service, vitals, 1600);
        SwipeNotifier voiceNotifier = new SwipeNotifier();
        voiceNotifier.init(service, voice, 1601);

        assertTrue(vitalsNotifier.addNotification(bed("b1", "p1"), "SpO2 low", 1));
        assertTrue(vitalsNotifier.addNotification(bed("b2", "p2"), "HR high", 2));
        assertTrue(voiceNotifier.addNotification(bed("b3", "p3"), "New voice note", 1));

        context.sendBroadcast(new Intent("DGM_SWIPE_NOTIF_" + vitals.title).setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(vitalsNotifier.notifications.isEmpty());
        assertEquals(1, voiceNotifier.notifications.size());
    }
}
