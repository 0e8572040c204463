package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorsaza.app.digistatmobile.modules.communication.CommunicationModule;

import java.util.PriorityQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.w3c.dom.Element;

/**
 * The extras of the Alarms module against the replacement hospital server: the server's messages
 * shown as notifications and acknowledged.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmExtrasTest {

    @Test
    public void serverMessagesAreShownAcknowledgedAndClearedByASwipe() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            NotificationManager manager = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
            app.server.console("message 3 Pharmacy Heparin delivered to bed 2");
            app.idleUntil(() -> communication(app, "Pharmacy").getAttribute("ackedBy").equals("1"));
            Notification shown = Shadows.shadowOf(manager).getNotification(1341);
            assertEquals("Pharmacy", Shadows.shadowOf(shown).getContentTitle().toString());
            assertEquals("Heparin delivered to bed 2", Shadows.shadowOf(shown).getContentText().toString());

            app.server.console("message 1 Lab Potassium result ready");
            app.idleUntil(() -> communication(app, "Lab").getAttribute("ackedBy").equals("1"));
            String both = Shadows.shadowOf(Shadows.shadowOf(manager).getNotification(1341)).getContentText().toString();
            assertTrue(both, both.contains("Pharmacy: Heparin delivered to bed 2") && both.contains("Lab: Potassium result ready"));

            Intent swipe = Shadows.shadowOf(Shadows.shadowOf(manager).getNotification(1341).deleteIntent).getSavedIntent();
            app.context.sendBroadcast(swipe);
            CommunicationModule module = (CommunicationModule) app.service.get().moduleRegistry.getModule("Communication");
            app.idleUntil(() -> ((PriorityQueue<?>) module.soundPlayer.helper).isEmpty());

            app.server.console("message 2 Empty");
            long end = System.currentTimeMillis() + 1000;
            app.idleUntil(() -> System.currentTimeMillis() > end);
            assertEquals("", communication(app, "Empty").getAttribute("ackedBy"));
            assertTrue(((PriorityQueue<?>) module.soundPlayer.helper).isEmpty());
        }
    }

    static Element communication(AppDriver app, String title) {
        return app.server.hospital().find("communication", "title", title);
    }
}
